package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content for one lazy-list row; dialog, selection and loading state are shared by all rows.
 */
public class TripListItemContent(
    private val items: List<TripWithDetails>,
    private val navController: NavController,
    private val `currentTrip$delegate`: MutableState<Trip?>,
    private val `showDialog$delegate`: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val tripViewModel: TripViewModel,
    private val `isLoading$delegate`: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public operator override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which of the scope and the index changed since the last composition
        var dirty: Int = if ((changed and 6) == 0) {
            (if (composer.changed(itemScope)) 4 else 2) or changed
        } else {
            changed
        }
        // If the caller has not reported the index state (bits 0x30 clear), compare it here: 32
        // means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 | 16 | 128; the row is skipped only when those bits are set and bit 0 is clear.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The row is read by index from the list captured for this composition.
            val tripWithDetails: TripWithDetails = items.get(index)
            // Three new callbacks are built for each row on every composition, each capturing this
            // tripWithDetails.
            TripItemWithDetails(
                tripWithDetails,
                TripListScreenOpenDetailLambda(navController, tripWithDetails),
                TripListScreenSelectTripLambda(tripWithDetails, `currentTrip$delegate`,
                        `showDialog$delegate`),
                TripListScreenDeleteLambda(coroutineScope, tripViewModel, tripWithDetails,
                        `isLoading$delegate`),
                composer,
                8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
