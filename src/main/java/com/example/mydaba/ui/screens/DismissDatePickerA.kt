package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class DismissDatePickerA(
    private val showDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the start date picker, exactly as DismissDatePickerB does.
     */
    override fun invoke() {
        showDatePickerState.value = false
    }
}
