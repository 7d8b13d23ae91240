/*
 * Loads a trip with its details into shared Compose state, then passes the same trip id to the
 * stopover view model.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel

internal suspend fun loadTripAndSetId(
    tripViewModel: TripViewModel,
    tripId: String,
    stopoverViewModel: StopoverViewModel,
    tripWithDetails: MutableState<TripWithDetails?>
) {
    // A null result is stored as is, clearing any previously shown trip.
    tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
    stopoverViewModel.setTripId(tripId)
}
