/*
 * Opens the delete dialog by setting the shared flag that the dismiss and confirm actions clear.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class TripItemShowDeleteLambda(
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        showDeleteDialog.value = true
    }
}
