/*
 * Fills a lazy list with one row per trip, reading the current list from tripsWithDetailsState
 * each time it runs. TripListItemContent draws each row and receives the shared selection, dialog
 * and loading states, from which it builds that row's callbacks.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope

internal class TripListScreenContentLambda(
    private val tripsWithDetailsState: State<List<TripWithDetails>>,
    private val navController: NavController,
    private val currentTrip: MutableState<Trip?>,
    private val showDialog: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val tripViewModel: TripViewModel,
    private val isLoading: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    public operator override fun invoke(lazyListScope: LazyListScope) {
        // Reads the state once, so the row count, the content-type selector and every row index
        // the same list during this pass.
        val tripsWithDetails: List<TripWithDetails> = tripsWithDetailsState.value
        // key is null, so rows are identified by position, and every row's content type is null.
        lazyListScope.items(
            tripsWithDetails.size,
            key = null,
            contentType = TripListItemContentTypeSelector(TripListItemDefaultContentType, tripsWithDetails)
        ) { index ->
            TripListItemContent(tripsWithDetails, navController, currentTrip,
                    showDialog, coroutineScope, tripViewModel, isLoading, index)
        }
    }
}
