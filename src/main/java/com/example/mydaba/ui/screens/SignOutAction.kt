/*
 * Wraps AuthViewModel.signOut as a () -> Unit value for passing as a callback.
 */
package com.example.mydaba.ui.screens

import com.example.mydaba.viewmodel.AuthViewModel

internal class SignOutAction(
    private val authViewModel: AuthViewModel
) : () -> Unit {
    override fun invoke() {
        authViewModel.signOut()
    }
}
