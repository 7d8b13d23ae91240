package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class DismissStartDatePicker(
    private val showDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the start date picker, exactly as CloseStartDatePickerAfterPick does.
     */
    override fun invoke() {
        showDatePickerState.value = false
    }
}
