package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

internal class TripDialogDatePickedLambda(
    private val `$selectedYear_delegate`: MutableState<Int>,
    private val `$selectedMonth_delegate`: MutableState<Int>,
    private val `$selectedDay_delegate`: MutableState<Int>,
) : Function3<Int, Int, Int, Unit> {
    /**
     * Stores the picked year, month and day into their own states, passing each value through
     * unchanged.
     */
    public operator override fun invoke(year: Int, month: Int, day: Int) {
        `$selectedYear_delegate`.value = year
        `$selectedMonth_delegate`.value = month
        `$selectedDay_delegate`.value = day
    }
}
