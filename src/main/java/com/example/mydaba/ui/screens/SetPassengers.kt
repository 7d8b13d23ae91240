/*
 * Writes each passenger string unchanged into its state; no number check happens here, so any text
 * is kept.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class SetPassengers(
    private val passengersState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        passengersState.value = v
    }
}
