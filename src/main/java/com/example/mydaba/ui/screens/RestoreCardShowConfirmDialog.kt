/*
 * A click-handler function object that only sets the restore-confirmation flag to true. Repeated
 * calls leave it true.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class RestoreCardShowConfirmDialog(
    private val showRestoreConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRestoreConfirmDialog.value = true
    }
}
