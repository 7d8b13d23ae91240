/*
 * Writes each received destination string, unchanged and unchecked, into its state as a
 * text-change callback.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class SetDestination(
    private val destinationState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        destinationState.value = v
    }
}
