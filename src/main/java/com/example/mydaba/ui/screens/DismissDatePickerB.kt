package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class DismissDatePickerB(
    private val showDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the start date picker, exactly as DismissDatePickerA does.
     */
    override fun invoke() {
        showDatePickerState.value = false
    }
}
