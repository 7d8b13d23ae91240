/*
 * Logs each connectivity change and, on reconnect, starts a sync unless one is already running.
 */
package com.example.mydaba.supabase

import android.content.Context
import android.util.Log

import kotlinx.coroutines.delay

/**
 * 网络状态变化处理
 */
suspend fun onNetworkStateChanged(context: Context, isConnected: Boolean) {
    Log.d("AutoSyncManager", "Network state changed: isConnected = $isConnected")
    
    // A disconnect only logs, and nothing is started or stopped.
    if (isConnected && !AutoSyncManager.isSyncing) {
        // 网络恢复时自动触发同步
        Log.d("AutoSyncManager", "Network available, starting auto sync")
        
        // 延迟1秒后开始同步
        delay(1000)
        
        AutoSyncManager.syncPendingData(context)
    }
}
