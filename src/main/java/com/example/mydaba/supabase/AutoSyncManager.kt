/*
 * Keeps one user's pending local records in step with a remote backend. init starts the pieces in
 * order: it prepares SyncQueueManager, registers a default-network callback, schedules a delayed
 * startup check and starts a repeating timer. The network callbacks switch SyncStateManager
 * between online and offline, and a reconnect triggers syncPendingData, as does each timer tick
 * while online. syncPendingData uploads pending trips, incomes, expenses and stopovers through
 * SyncService, marks each success in its repository and reports counts to SyncStateManager, while
 * the shared isSyncing flag makes overlapping calls return early.
 */
package com.example.mydaba.supabase

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 自动同步管理器
 * 功能：
 * 1. 监听网络状态变化（断网=离线模式，联网=自动同步）
 * 2. APP启动时强制检查并同步未同步数据
 * 3. 定期同步
 * 4. 更新同步状态显示
 */
object AutoSyncManager {
    private const val TAG = "AutoSyncManager"
    /**
     * Milliseconds waited after init before the startup check, so 2000 means two seconds.
     */
    private const val INITIAL_SYNC_DELAY = 2000L // 启动后延迟同步
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the first periodic pass runs one full
     * interval after init, not at once.
     */
    private const val PERIODIC_SYNC_INTERVAL = 30 * 60 * 1000L // 每30分钟同步一次

    /**
     * SupervisorJob keeps a failure in one child (startup check, timer loop, reconnect sync) from
     * cancelling the others; Dispatchers.IO suits the database and network calls.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stops startNetworkObserver from registering a second callback.
     */
    private var isObserving = false
    /**
     * Set by syncPendingData and cleared in its finally block; both the timer and syncPendingData
     * read it to skip a pass while one is running.
     */
    var isSyncing = false
    private var isInitialized = false

    /**
     * 初始化自动同步管理器
     */
    fun init(context: Context) {
        // Repeat calls return here, so the observer, timer and startup check are started once per
        // process.
        if (isInitialized) {
            Log.d(TAG, "Already initialized")
            return
        }
        isInitialized = true

        // 初始化同步队列管理器
        SyncQueueManager.init(context)

        // 开始监听网络状态
        startNetworkObserver(context)

        // APP启动时立即检查并同步
        scope.launch {
            // 稍作延迟后再执行
            kotlinx.coroutines.delay(INITIAL_SYNC_DELAY)
            performInitialSync(context)
        }

        // 启动定期同步
        startPeriodicSync(context)

        Log.d(TAG, "AutoSyncManager initialized")
    }

    /**
     * 执行初始同步
     * 启动时调用
     */
    suspend fun performInitialSync(context: Context) {
        // A blank id means no logged-in user, so nothing is counted or queued.
        val userId = UserManager.getUserId()
        if (userId.isBlank()) {
            Log.d(TAG, "No user logged in, skipping initial sync")
            return
        }

        Log.d(TAG, "Performing initial sync for user: $userId")

        // 查询未同步数据数量
        val pendingCount = getPendingSyncCount(context, userId)
        // A positive count is published and handed to SyncQueueManager rather than to
        // syncPendingData; for example 3 pending trips plus 2 expenses publishes 5.
        if (pendingCount > 0) {
            Log.d(TAG, "Found $pendingCount pending items, starting sync")
            SyncStateManager.updatePendingSyncCount(pendingCount)
            // 启动队列处理
            SyncQueueManager.processQueue(context)
        } else {
            Log.d(TAG, "No pending items to sync")
            // Publishing 0 clears any earlier count shown to the user.
            SyncStateManager.updatePendingSyncCount(0)
        }
    }

    /**
     * 获取未同步数据总数
     */
    suspend fun getPendingSyncCount(context: Context, userId: String): Int {
        // Any database or DAO exception is logged and reported as 0, so callers see nothing
        // pending instead of an error.
        return try {
            val db = com.example.mydaba.data.AppDatabase.getDatabase(context)
            val tripCount = db.tripDao().getPendingSyncCount(userId)
            val incomeCount = db.incomeDao().getPendingSyncCount(userId)
            val expenseCount = db.expenseDao().getPendingSyncCount(userId)
            val stopoverCount = db.stopoverDao().getPendingSyncCount(userId)
            tripCount + incomeCount + expenseCount + stopoverCount
        } catch (e: Exception) {
            Log.e(TAG, "Error getting pending sync count: ${e.message}")
            0
        }
    }

    /**
     * 开始监听网络状态
     */
    fun startNetworkObserver(context: Context) {
        if (isObserving) {
            Log.d(TAG, "Already observing network state")
            return
        }

        isObserving = true

        Log.d(TAG, "Starting network state observer")

        scope.launch {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback follows the system default network: onAvailable fires when it comes up
            // and onLost when it drops.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Without a logged-in user a reconnect neither marks the state online nor
                    // starts a sync.
                    if (UserManager.getUserId().isNotBlank()) {
                        Log.d(TAG, "Internet available, enabling auto sync")
                        SyncStateManager.setOnlineState()
                        // 联网后立即同步
                        scope.launch { syncPendingData(context) }
                    }
                }

                override fun onLost(network: Network) {
                    Log.d(TAG, "Internet lost, enabling offline mode")
                    SyncStateManager.setOfflineState()
                }

                override fun onUnavailable() {
                    Log.d(TAG, "Network unavailable, offline mode")
                    SyncStateManager.setOfflineState()
                }
            })
        }
    }

    /**
     * 开始定期同步
     */
    private fun startPeriodicSync(context: Context) {
        scope.launch {
            // Loops for the life of scope; delay is cancellable, so cancelling scope ends the
            // loop.
            while (true) {
                kotlinx.coroutines.delay(PERIODIC_SYNC_INTERVAL)
                // A tick is skipped when offline, mid-sync or logged out, and skipped ticks are
                // not made up later.
                if (SyncStateManager.isOnline() && !isSyncing && UserManager.getUserId().isNotBlank()) {
                    syncPendingData(context)
                }
            }
        }
    }

    /**
     * 自动同步未同步的数据
     * 断网恢复后自动执行
     */
    suspend fun syncPendingData(context: Context) {
        if (isSyncing) {
            Log.d(TAG, "Already syncing, skip this request")
            return
        }

        val userId = UserManager.getUserId()

        if (userId.isBlank()) {
            Log.d(TAG, "No user logged in, skip sync")
            return
        }

        // Set only after the user check, so the early returns above never leave the flag stuck
        // true.
        isSyncing = true

        Log.d(TAG, "Starting to sync pending data for user: $userId")

        try {
            val db = com.example.mydaba.data.AppDatabase.getDatabase(context)
            val tripRepository = com.example.mydaba.data.repository.TripRepository(db.tripDao())
            val incomeRepository = com.example.mydaba.data.repository.IncomeRepository(db.incomeDao())
            val expenseRepository = com.example.mydaba.data.repository.ExpenseRepository(db.expenseDao())
            val stopoverRepository = com.example.mydaba.data.repository.StopoverRepository(db.stopoverDao())

            var successCount = 0
            var failCount = 0

            // 同步行程
            val pendingTrips = tripRepository.getPendingSync(userId)
            Log.d(TAG, "Found ${pendingTrips.size} pending trips to sync")
            // Items upload one at a time; a false result leaves the row pending for a later pass,
            // while a true result marks it synced, passing the local id as the remote id.
            for (trip in pendingTrips) {
                if (SyncService.syncTrip(trip)) {
                    tripRepository.updateSyncStatus(trip.id, true, trip.id, userId)
                    successCount++
                } else {
                    failCount++
                }
            }

            // 同步收入
            val pendingIncomes = incomeRepository.getPendingSync(userId)
            Log.d(TAG, "Found ${pendingIncomes.size} pending incomes to sync")
            for (income in pendingIncomes) {
                if (SyncService.syncIncome(income)) {
                    incomeRepository.updateSyncStatus(income.id, true, income.id, userId)
                    successCount++
                } else {
                    failCount++
                }
            }

            // 同步支出
            val pendingExpenses = expenseRepository.getPendingSync(userId)
            Log.d(TAG, "Found ${pendingExpenses.size} pending expenses to sync")
            for (expense in pendingExpenses) {
                if (SyncService.syncExpense(expense)) {
                    expenseRepository.updateSyncStatus(expense.id, true, expense.id, userId)
                    successCount++
                } else {
                    failCount++
                }
            }

            // 同步停留
            val pendingStopovers = stopoverRepository.getPendingSync(userId)
            Log.d(TAG, "Found ${pendingStopovers.size} pending stopovers to sync")
            for (stopover in pendingStopovers) {
                if (SyncService.syncStopover(stopover)) {
                    stopoverRepository.updateSyncStatus(stopover.id, true, stopover.id, userId)
                    successCount++
                } else {
                    failCount++
                }
            }

            Log.d(TAG, "Auto sync completed: success=$successCount, fail=$failCount")

            // 更新未同步数量（重新查询）
            val remainingCount = getPendingSyncCount(context, userId)
            SyncStateManager.updatePendingSyncCount(remainingCount)

            // Outcomes: all uploads succeed with at least one done gives a success notice; any
            // failure gives an error with both counts and a retry; nothing pending (0 and 0) gives
            // no notice.
            if (failCount == 0 && successCount > 0) {
                SyncStateManager.notifySyncSuccess(successCount)
            } else if (failCount > 0) {
                SyncStateManager.notifySyncError("同步完成，成功 $successCount 条，失败 $failCount 条") {
                    // 重试回调
                    forceSync(context)
                }
            }

        } catch (e: Exception) {
            // Rows already marked synced before the exception stay marked; the rest remain pending
            // for the retry.
            Log.e(TAG, "Auto sync failed: ${e.message}", e)
            SyncStateManager.notifySyncError("同步失败: ${e.message}") {
                forceSync(context)
            }
        } finally {
            // Runs on success, failure or cancellation, so later passes are not blocked.
            isSyncing = false
        }
    }

    /**
     * 停止监听网络状态
     */
    fun stopNetworkObserver() {
        // Only clears the flag, which lets startNetworkObserver register a callback again.
        isObserving = false
        Log.d(TAG, "Network observer stopped")
    }

    /**
     * 强制同步（无论网络状态）
     */
    fun forceSync(context: Context) {
        // Does not check SyncStateManager's online state, but syncPendingData still applies its
        // own in-progress and user checks.
        scope.launch {
            syncPendingData(context)
        }
    }

    /**
     * 同步状态查询
     */
    fun isCurrentlySyncing(): Boolean = isSyncing
}
