/*
 * Singleton zero-argument callable whose invoke does nothing each time it is called.
 */
package com.example.mydaba.ui.screens

private object NoOpProfileAction : () -> Unit {
    override fun invoke() {}
}
