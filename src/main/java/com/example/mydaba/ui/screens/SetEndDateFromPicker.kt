/*
 * Copies year, month and day into the three end-date states without range checks; the month is
 * stored as given, and the readers treat it as zero-based.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class SetEndDateFromPicker(
    private val endYearState: MutableState<Int>,
    private val endMonthState: MutableState<Int>,
    private val endDayState: MutableState<Int>,
) : (Int, Int, Int) -> Unit {
    override fun invoke(y: Int, m: Int, d: Int) {
        endYearState.value = y
        endMonthState.value = m
        endDayState.value = d
    }
}
