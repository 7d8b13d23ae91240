/*
 * A file-private no-op callback: invoking it takes no arguments and does nothing.
 */
package com.example.mydaba.ui.components

private object SyncStatusIndicatorAction : () -> Unit {
    override fun invoke() {
        // 不执行任何操作
    }
}
