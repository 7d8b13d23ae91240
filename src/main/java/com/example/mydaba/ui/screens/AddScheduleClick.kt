package com.example.mydaba.ui.screens

import androidx.navigation.NavController

import com.example.mydaba.ui.navigation.Screen

/**
 * Lets the menu item take a named object as its onClick; each invoke opens the trip list, where
 * trips are added.
 */
internal class AddScheduleClick(private val navController: NavController) : Function0<Unit> {
    override fun invoke() {
        navController.navigate(Screen.TripList.route)
    }
}
