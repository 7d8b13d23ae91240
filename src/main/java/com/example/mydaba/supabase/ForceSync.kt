/*
 * Runs a pending-data sync directly, suspending the caller until it finishes.
 */
package com.example.mydaba.supabase

import android.content.Context

/**
 * 手动触发同步
 */
suspend fun forceSync(context: Context) {
    AutoSyncManager.syncPendingData(context)
}
