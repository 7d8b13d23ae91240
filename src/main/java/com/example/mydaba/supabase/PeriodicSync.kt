/*
 * Every 30 minutes, forever, syncs pending data for the current user if there is any, no sync is
 * running and the network is up.
 */
package com.example.mydaba.supabase

import android.content.Context
import android.util.Log

import com.example.mydaba.utils.NetworkUtils

import kotlinx.coroutines.delay

/**
 * 启动定期同步检查
 */
suspend fun periodicSync(context: Context) {
    while (true) {
        // 每30分钟检查一次
        delay(30 * 60 * 1000L)
        
        val userId = UserManager.getUserId()
        if (userId.isNotBlank()) {
            val pendingCount = AutoSyncManager.getPendingSyncCount(context, userId)
            if (pendingCount > 0 && !AutoSyncManager.isSyncing && NetworkUtils.isNetworkAvailable(context)) {
                Log.d("AutoSyncManager", "Periodic sync triggered, pending: $pendingCount")
                // The sync runs inline, so the next 30-minute wait starts only after it returns.
                AutoSyncManager.syncPendingData(context)
            }
        }
    }
}
