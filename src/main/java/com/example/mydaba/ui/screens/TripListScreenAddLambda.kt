package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Trip

internal class TripListScreenAddLambda(
    private val `$currentTrip_delegate`: MutableState<Trip?>,
    private val `$showDialog_delegate`: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Clears currentTrip before raising showDialog, so the dialog never sees a previously selected
     * trip.
     */
    public operator override fun invoke() {
        `$currentTrip_delegate`.value = null
        `$showDialog_delegate`.value = true
    }
}
