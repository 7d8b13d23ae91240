package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmStopoverDelete(
    private val scope: CoroutineScope,
    private val stopoverViewModel: StopoverViewModel,
    private val stopover: Stopover,
    private val tripViewModel: TripViewModel,
    private val tripId: String,
    private val tripWithDetails: MutableState<TripWithDetails?>,
) : Function0<Unit> {

    /**
     * Returns at once. The delete and the reload run in order inside the launched coroutine, so
     * the reload starts only after the delete has finished.
     */
    override fun invoke() {
        scope.launch {
            stopoverViewModel.delete(stopover).join()
            tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
        }
    }
}
