/*
 * Returns progress divided by total as a Float, for example 3 of 4 gives 0.75. It yields 0
 * whenever total is zero or negative.
 */
package com.example.mydaba.ui.components

private class SyncingCardProgress(private val total: Int, private val progress: Int) : () -> Float {
    override fun invoke(): Float {
        return if (total > 0) progress.toFloat() / total else 0f
    }
}
