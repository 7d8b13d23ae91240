/*
 * Waits two seconds, then runs AutoSyncManager's initial sync in the caller's coroutine.
 */
package com.example.mydaba.supabase

import android.content.Context

import kotlinx.coroutines.delay

/**
 * 执行初始同步
 */
suspend fun initialSync(context: Context) {
    // 延迟2秒后执行初始同步
    delay(2000)
    
    AutoSyncManager.performInitialSync(context)
}
