/*
 * Holds the counts of records that synced and failed, as tallied by SyncService.syncAll.
 */
package com.example.mydaba.supabase

data class SyncResult(
    val successCount: Int,
    val failCount: Int
)
