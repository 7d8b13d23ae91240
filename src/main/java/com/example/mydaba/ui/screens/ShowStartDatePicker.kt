/*
 * Opens the start date picker by setting its visibility flag to true; repeated calls leave it
 * true.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class ShowStartDatePicker(
    private val showDatePickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDatePickerState.value = true
    }
}
