/*
 * Selects this row's trip for the dialog. It stores the trip in currentTrip and then shows the
 * dialog, while the add action stores null instead.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails

internal class TripListScreenSelectTripLambda(
    private val tripWithDetails: TripWithDetails,
    private val currentTrip: MutableState<Trip?>,
    private val showDialog: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        currentTrip.value = tripWithDetails.trip
        showDialog.value = true
    }
}
