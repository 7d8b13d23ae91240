/*
 * Pops the navigation back stack when invoked, for use as a click callback.
 */
package com.example.mydaba.ui.screens

import androidx.navigation.NavController

internal class NavigateBackAction(
    private val navController: NavController,
) : Function0<Unit> {
    public operator override fun invoke() {
        navController.popBackStack()
    }
}
