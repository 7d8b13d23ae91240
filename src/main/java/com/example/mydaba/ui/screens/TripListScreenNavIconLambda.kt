package com.example.mydaba.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController

internal class TripListScreenNavIconLambda(
    private val `$navController`: NavController,
) : Function2<Composer, Int, Unit> {
    /**
     * Draws the navigation icon: an IconButton that pops the back stack when pressed.
     */
    public operator override fun invoke(composer: Composer, changed: Int) {
        // Nothing to redraw when the caller reports no changes and composition may be skipped
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1331812057, changed, -1,
                        "com.example.mydaba.ui.screens.TripListScreen.<anonymous>.<anonymous> (TripListScreen.kt:94)")
            }
            // A new TripListScreenBackLambda is built on each recomposition of this icon, always
            // capturing the same navController.
            IconButton(TripListScreenBackLambda(`$navController`), null, false, null, null,
                    `ComposableSingletons$TripListScreenKt`.`lambda-2`, composer, 196608, 30)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
