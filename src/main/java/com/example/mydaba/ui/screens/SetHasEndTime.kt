/*
 * Writes each received Boolean into the end-time flag state, acting as a (Boolean) -> Unit
 * callback.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class SetHasEndTime(
    private val hasEndTimeState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        hasEndTimeState.value = it
    }
}
