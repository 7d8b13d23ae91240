/*
 * A shared no-op callback for any place that needs a () -> Unit action.
 */
package com.example.mydaba.ui.screens

internal object EmptyHomeAction : () -> Unit {
    override fun invoke() = Unit
}
