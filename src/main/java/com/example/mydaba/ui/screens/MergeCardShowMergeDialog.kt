/*
 * A function object used as a click handler. It only sets the merge-dialog flag to true.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class MergeCardShowMergeDialog(
    private val showMergeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMergeDialog.value = true
    }
}
