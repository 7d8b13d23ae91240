package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class CloseStartDatePickerAfterPick(
    private val showDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the start date picker, exactly as DismissStartDatePicker does.
     */
    override fun invoke() {
        showDatePickerState.value = false
    }
}
