/*
 * Writes each received notes string unchanged into its state, as a text-change callback.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ObjectLiteralToLambda")
internal class SetNotes(
    private val notesState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        notesState.value = v
    }
}
