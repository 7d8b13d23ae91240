/*
 * Defines each navigation destination as a singleton holding a fixed route string. TripDetail's
 * route has a {tripId} placeholder, and createRoute fills it in, so "42" gives trip_detail/42.
 */
package com.example.mydaba.ui.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object TripList : Screen("trip_list")
    object Statistics : Screen("statistics")
    object Profile : Screen("profile")
    object Backup : Screen("backup")
    object Export : Screen("export")
    object Login : Screen("login")
    object SignUp : Screen("signup")
    object TripDetail : Screen("trip_detail/{tripId}") {
        fun createRoute(tripId: String) = "trip_detail/$tripId"
    }
}
