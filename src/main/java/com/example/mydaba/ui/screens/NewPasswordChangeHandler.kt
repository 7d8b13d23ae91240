/*
 * Callable that stores each string it receives into the new-password MutableState.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

private class NewPasswordChangeHandler(
    private val newPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(password: String) {
        newPassword.value = password
    }
}
