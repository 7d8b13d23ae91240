/*
 * Opens the end date picker by setting its visibility flag to true; repeated calls leave it true.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class ShowEndDatePicker(
    private val showEndDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEndDatePickerState.value = true
    }
}
