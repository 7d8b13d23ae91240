/*
 * Closes the merge dialog by setting its shared visibility flag to false.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissMergeDialogAction(
    private val showMergeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMergeDialog.value = false
    }
}
