package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class TripItemDismissDeleteLambda(
    private val `$showDeleteDialog_delegate`: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Clears showDeleteDialog without calling any delete callback.
     */
    public operator override fun invoke() {
        return `TripItemWithDetails$lambda$18`(`$showDeleteDialog_delegate`, false)
    }
}
