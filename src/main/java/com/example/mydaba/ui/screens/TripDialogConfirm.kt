/*
 * Builds a Trip from the dialog's field states and passes it to onConfirm. It returns early unless
 * departure and destination hold non-blank text. It turns the picked dates into midnight epoch
 * milliseconds in the device's default time zone. It keeps the given trip's id when one exists and
 * otherwise makes a random UUID.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.supabase.UserManager
import java.util.Calendar
import java.util.UUID

@Suppress("ObjectLiteralToLambda")
internal class TripDialogConfirm(
    private val trip: Trip?,
    private val onConfirm: (Trip) -> Unit,
    private val departureState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val selectedYearState: MutableState<Int>,
    private val selectedMonthState: MutableState<Int>,
    private val selectedDayState: MutableState<Int>,
    private val hasEndTimeState: MutableState<Boolean>,
    private val endYearState: MutableState<Int>,
    private val endMonthState: MutableState<Int>,
    private val endDayState: MutableState<Int>,
    private val passengersState: MutableState<String>,
    private val notesState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only departure or destination returns without calling onConfirm, so
        // no Trip is produced.
        if (departureState.value.isBlank() || destinationState.value.isBlank()) return
        
        val startCalendar = Calendar.getInstance().apply {
            set(selectedYearState.value, selectedMonthState.value, selectedDayState.value, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        
        // With the end-time flag off, endTime is null whatever the end-date states hold.
        val endTime = if (hasEndTimeState.value) {
            Calendar.getInstance().apply {
                set(endYearState.value, endMonthState.value, endDayState.value, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        } else {
            null
        }

        // Passenger text "3" gives 3; empty or non-numeric text such as "abc" gives 0.
        val model = Trip(
            id = trip?.id ?: UUID.randomUUID().toString(),
            userId = UserManager.getUserId(),
            departure = departureState.value,
            destination = destinationState.value,
            startTime = startCalendar.timeInMillis,
            endTime = endTime,
            passengers = passengersState.value.toIntOrNull() ?: 0,
            notes = notesState.value
        )
        onConfirm(model)
    }
}
