/*
 * Click handler that stores one stopover as the current one and then shows the stopover dialog,
 * through two shared MutableState holders.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Stopover

internal class SelectStopoverClick(
    private val stopover: Stopover,
    private val currentStopover: MutableState<Stopover?>,
    private val showStopoverDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        currentStopover.value = stopover
        showStopoverDialog.value = true
    }
}
