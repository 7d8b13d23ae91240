/*
 * Deletes one trip in a coroutine on the given scope and sets isLoading to true while the deletion
 * runs.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TripListScreenDeleteLambda(
    private val scope: CoroutineScope,
    private val tripViewModel: TripViewModel,
    private val tripWithDetails: TripWithDetails,
    private val isLoading: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        scope.launch {
            isLoading.value = true
            try {
                tripViewModel.delete(tripWithDetails.trip)
            } catch (e: Exception) {
                // Any Exception from delete is printed to standard output as a fixed message plus
                // its text, and is not rethrown.
                println("\u5220\u9664\u884c\u7a0b\u65f6\u53d1\u751f\u9519\u8bef: " + e.message)
            } finally {
                // Runs after both success and failure, so the loading flag is cleared either way.
                isLoading.value = false
            }
        }
    }
}
