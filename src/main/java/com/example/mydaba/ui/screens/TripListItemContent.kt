/*
 * Renders one row of the trip list. It looks up the trip at the given index and passes it to
 * TripItemWithDetails with three callbacks built for that trip. One opens its detail screen, one
 * makes it the current trip and shows the dialog, and one deletes it in the background while
 * toggling isLoading.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.TripListItemContent(
    items: List<TripWithDetails>,
    navController: NavController,
    currentTrip: MutableState<Trip?>,
    showDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    tripViewModel: TripViewModel,
    isLoading: MutableState<Boolean>,
    index: Int,
) {
    // index must be within the bounds of items, or get throws.
    val tripWithDetails: TripWithDetails = items.get(index)
    TripItemWithDetails(
        tripWithDetails,
        TripListScreenOpenDetailLambda(navController, tripWithDetails),
        TripListScreenSelectTripLambda(tripWithDetails, currentTrip, showDialog),
        TripListScreenDeleteLambda(coroutineScope, tripViewModel, tripWithDetails, isLoading),
    )
}
