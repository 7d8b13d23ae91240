package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class DismissEndDatePickerA(
    private val showEndDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the end date picker, exactly as DismissEndDatePickerB does.
     */
    override fun invoke() {
        showEndDatePickerState.value = false
    }
}
