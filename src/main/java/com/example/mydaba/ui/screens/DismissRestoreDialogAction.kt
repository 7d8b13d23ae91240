/*
 * Closes the restore confirmation dialog by setting its shared visibility flag to false.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissRestoreDialogAction(
    private val showRestoreConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRestoreConfirmDialog.value = false
    }
}
