/*
 * Prepares the dialog for a new trip. It clears currentTrip to null, unlike the select action,
 * which stores a trip, and then shows the dialog.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Trip

internal class TripListScreenAddLambda(
    private val currentTrip: MutableState<Trip?>,
    private val showDialog: MutableState<Boolean>,
) : Function0<Unit> {
    public operator override fun invoke() {
        currentTrip.value = null
        showDialog.value = true
    }
}
