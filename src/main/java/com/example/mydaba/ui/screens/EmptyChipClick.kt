/*
 * Click callback that does nothing, for components that require an onClick.
 */
package com.example.mydaba.ui.screens

internal object EmptyChipClick : Function0<Unit> {
    override fun invoke() {
        // no-op
    }
}
