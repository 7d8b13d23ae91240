/*
 * Starts a pending-data sync in AutoSyncManager.scope and returns at once, without waiting for it.
 */
package com.example.mydaba.supabase

import android.content.Context

import kotlinx.coroutines.launch

/**
 * 在 AutoSyncManager 的作用域中启动同步
 */
fun forceSyncAllPendingData(context: Context) {
    AutoSyncManager.scope.launch {
        AutoSyncManager.syncPendingData(context)
    }
}
