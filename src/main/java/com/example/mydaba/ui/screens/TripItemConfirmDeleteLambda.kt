/*
 * Confirm action for the delete dialog: calls the delete callback, then hides the dialog.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class TripItemConfirmDeleteLambda(
    private val onDelete: Function0<Unit>,
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        onDelete.invoke()
        // Skipped if onDelete throws, which leaves the dialog shown.
        showDeleteDialog.value = false
    }
}
