package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class CloseEndDatePickerAfterPick(
    private val showEndDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the end date picker, exactly as DismissEndDatePicker does.
     */
    override fun invoke() {
        showEndDatePickerState.value = false
    }
}
