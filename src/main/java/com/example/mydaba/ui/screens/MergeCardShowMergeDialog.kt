package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MergeCardShowMergeDialog(
    private val showMergeDialog: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Only raises the merge dialog flag. No merge starts here.
     */
    override fun invoke() {
        showMergeDialog.value = true
    }
}
