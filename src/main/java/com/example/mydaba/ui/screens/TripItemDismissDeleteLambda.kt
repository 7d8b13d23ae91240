/*
 * Dismisses the delete dialog by setting its shared flag to false, without deleting anything.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class TripItemDismissDeleteLambda(
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        showDeleteDialog.value = false
    }
}
