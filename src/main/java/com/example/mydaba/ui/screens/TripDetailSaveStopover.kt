/*
 * Saves a stopover from the trip detail screen. If the trip is not yet synced, it is pushed to the
 * backend first. The stopover is then inserted or updated, the dialog is closed and the trip is
 * reloaded.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel

internal suspend fun saveStopoverAndReload(
    tripViewModel: TripViewModel,
    tripId: String,
    stopoverViewModel: StopoverViewModel,
    stopover: Stopover,
    currentStopover: MutableState<Stopover?>,
    showStopoverDialog: MutableState<Boolean>,
    tripWithDetails: MutableState<TripWithDetails?>
) {
    val latestTrip = tripViewModel.getTripWithDetails(tripId)
    
    // Push the trip to the backend first if it has not been synced yet
    if (latestTrip != null && !latestTrip.trip.isSynced) {
        // Only this copy, stamped with the current user and time, is sent; the fetched trip object
        // stays unchanged.
        val trip = latestTrip.trip.copy(
            userId = UserManager.getUserId(),
            isSynced = true,
            updatedAt = System.currentTimeMillis()
        )
        SyncService.syncTrip(trip)
    }
    
    // A null current stopover means none is being edited, so the stopover is inserted.
    if (currentStopover.value == null) {
        // join waits for the write, so the reload below sees the saved stopover.
        stopoverViewModel.insert(stopover).join()
    } else {
        stopoverViewModel.update(stopover).join()
    }
    showStopoverDialog.value = false
    
    tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
}
