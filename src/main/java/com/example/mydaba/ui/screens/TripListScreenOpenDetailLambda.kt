/*
 * Navigates to the detail screen of this row's trip, building the route from the trip's id through
 * Screen.TripDetail.createRoute.
 */
package com.example.mydaba.ui.screens

import androidx.navigation.NavController
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.ui.navigation.Screen

internal class TripListScreenOpenDetailLambda(
    private val navController: NavController,
    private val tripWithDetails: TripWithDetails,
) : Function0<Unit> {
    public operator override fun invoke() {
        navController.navigate(Screen.TripDetail.createRoute(tripWithDetails.trip.id))
    }
}
