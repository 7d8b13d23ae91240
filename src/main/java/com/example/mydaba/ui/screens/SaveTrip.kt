/*
 * Saves a trip through the view model, choosing insert or update, while the shared loading flag
 * brackets the call.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.viewmodel.TripViewModel

suspend fun saveTrip(
    tripViewModel: TripViewModel,
    trip: Trip,
    isLoading: MutableState<Boolean>,
    currentTrip: MutableState<Trip?>,
    showDialog: MutableState<Boolean>
) {
    isLoading.value = true
    try {
        // A null current trip means the dialog is creating a new record, so insert; otherwise the
        // given trip is updated.
        if (currentTrip.value == null) {
            tripViewModel.insert(trip)
        } else {
            tripViewModel.update(trip)
        }
        // Skipped when insert or update throws, so the dialog stays open after a failure.
        showDialog.value = false
    } catch (e: Exception) {
        // 错误处理
        println("保存行程时发生错误: ${e.message}")
    } finally {
        isLoading.value = false
    }
}
