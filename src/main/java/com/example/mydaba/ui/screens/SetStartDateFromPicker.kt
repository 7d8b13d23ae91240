/*
 * Stores a year, month and day from a date picker in three Compose states, so any composable
 * reading them recomposes with that date.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class SetStartDateFromPicker(
    private val selectedYear: MutableState<Int>,
    private val selectedMonth: MutableState<Int>,
    private val selectedDay: MutableState<Int>,
) : Function3<Int, Int, Int, Unit> {
    public operator override fun invoke(year: Int, month: Int, day: Int) {
        // Each value is stored exactly as received, with no range check or conversion.
        selectedYear.value = year
        selectedMonth.value = month
        selectedDay.value = day
    }
}
