/*
 * Keeps app-wide sync status in observable StateFlows, together with a stored retry callback and a
 * volatile online flag. Callers report a sync's start, its progress, and then its success or
 * failure. Progress reports count only while the state is Syncing. Success clears the error text,
 * the pending count and the retry callback. Failure stores the given callback, and the Error
 * state's canRetry follows whether one was passed. The UI can collect the public flows or call the
 * query helpers.
 */
package com.example.mydaba.supabase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 同步状态管理器
 * 管理数据同步状态和失败重试
 */
object SyncStateManager {

    // ==================== 同步状态 ====================

    sealed class SyncState {
        object Idle : SyncState()
        data class Syncing(val progress: Int = 0, val total: Int = 0, val message: String = "") : SyncState()
        data class Success(val count: Int, val message: String = "") : SyncState()
        /**
         * canRetry is true exactly when notifySyncError received a non-null callback.
         */
        data class Error(val message: String, val canRetry: Boolean = true) : SyncState()
    }

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    // ==================== 待同步数量 ====================

    private val _pendingSyncCount = MutableStateFlow(0)
    val pendingSyncCount: StateFlow<Int> = _pendingSyncCount.asStateFlow()

    // ==================== 最后同步时间 ====================

    private val _lastSyncTime = MutableStateFlow(0L)
    val lastSyncTime: StateFlow<Long> = _lastSyncTime.asStateFlow()

    // ==================== 失败重试信息 ====================

    private val _lastSyncError = MutableStateFlow<String?>(null)
    val lastSyncError: StateFlow<String?> = _lastSyncError.asStateFlow()

    /**
     * Set by notifySyncError and cleared only by notifySyncSuccess, so notifyIdle and clearError
     * leave it in place and canRetry can still return true.
     */
    private var currentRetryAction: (() -> Unit)? = null

    // ==================== 状态更新方法 ====================

    /**
     * 同步开始
     */
    fun notifySyncStart(total: Int = 0, message: String = "正在同步数据...") {
        _syncState.value = SyncState.Syncing(0, total, message)
        _lastSyncError.value = null
    }

    /**
     * 同步进度（仅在同步中时更新）
     */
    fun notifySyncProgress(current: Int, total: Int, message: String = "") {
        // Drops progress that arrives after success, error or idle, so a late update cannot pull a
        // finished sync back into Syncing.
        if (_syncState.value is SyncState.Syncing) {
            // With current 3, total 10 and an empty message, the text becomes "同步中 3/10".
            _syncState.value = SyncState.Syncing(
                current,
                total,
                message.ifEmpty { "同步中 $current/$total" }
            )
        }
    }

    /**
     * 同步成功
     */
    fun notifySyncSuccess(count: Int, message: String = "") {
        _syncState.value = SyncState.Success(count, message.ifEmpty { "同步成功，共 $count 条数据" })
        _lastSyncTime.value = System.currentTimeMillis()
        _lastSyncError.value = null
        _pendingSyncCount.value = 0
        currentRetryAction = null
    }

    /**
     * 同步失败
     */
    fun notifySyncError(message: String, retryAction: (() -> Unit)? = null) {
        // A later successful sync resets the stored callback.
        _syncState.value = SyncState.Error(message, retryAction != null)
        _lastSyncError.value = message
        currentRetryAction = retryAction
    }

    /**
     * 重置为空闲状态
     */
    fun notifyIdle() {
        _syncState.value = SyncState.Idle
    }

    /**
     * 更新待同步数量
     */
    fun updatePendingSyncCount(count: Int) {
        _pendingSyncCount.value = count
    }

    // ==================== 重试方法 ====================

    /**
     * 执行重试
     */
    fun retryLastSync() {
        // Does nothing when no callback is stored.
        currentRetryAction?.invoke()
    }

    /**
     * 是否可以重试
     */
    fun canRetry(): Boolean = currentRetryAction != null

    // ==================== 辅助方法 ====================

    /**
     * 获取格式化的最后同步时间
     */
    fun getFormattedLastSyncTime(): String {
        val time = _lastSyncTime.value
        // 0L is the initial value, so it means no success has been recorded yet.
        if (time == 0L) return "从未同步"

        val now = System.currentTimeMillis()
        val diff = now - time

        // Integer division truncates: a diff of 7,500,000 ms passes the hour check, and 7,500,000
        // / 3,600,000 = 2 gives "2小时前同步".
        return when {
            diff < 60_000 -> "刚刚同步"
            diff < 3600_000 -> "${diff / 60_000}分钟前同步"
            diff < 86400_000 -> "${diff / 3600_000}小时前同步"
            else -> "${diff / 86400_000}天前同步"
        }
    }

    /**
     * 清除错误状态
     */
    fun clearError() {
        _lastSyncError.value = null
        // Only an Error state falls back to Idle; Syncing and Success are left unchanged.
        if (_syncState.value is SyncState.Error) {
            _syncState.value = SyncState.Idle
        }
    }

    /**
     * 是否正在同步
     */
    fun isSyncing(): Boolean = _syncState.value is SyncState.Syncing

    /**
     * 是否有待同步数据
     */
    fun hasPendingSync(): Boolean = _pendingSyncCount.value > 0

    // 网络在线状态（断网为离线模式）
    @Volatile
    private var online = true

    fun setOnlineState() {
        online = true
    }

    fun setOfflineState() {
        online = false
    }

    fun isOnline(): Boolean = online
}
