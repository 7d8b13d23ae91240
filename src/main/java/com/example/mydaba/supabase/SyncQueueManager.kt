/*
 * Keeps a persistent queue of local changes to trips, incomes, expenses and stopovers that must be
 * pushed to the server, and drains it with per-task exponential backoff. init must run first: it
 * binds the SharedPreferences store and reloads the JSON-serialized queue, and until then loads
 * and saves reach no storage. addToQueue replaces any queued task for the same entity type and id,
 * then persists the whole queue and publishes its size to SyncStateManager. processQueue runs one
 * pass on an IO coroutine, looking up each task's local row through the repositories, sending it
 * with SyncService (or a bare DELETE request when the row is gone), and marking it synced on
 * success. Failed tasks are re-queued with a higher retry count until the limit, and progress and
 * the final result go to SyncStateManager.
 */
package com.example.mydaba.supabase

import android.util.Log
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.repository.ExpenseRepository
import com.example.mydaba.data.repository.IncomeRepository
import com.example.mydaba.data.repository.StopoverRepository
import com.example.mydaba.data.repository.TripRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SyncQueueManager {
    private const val TAG : String = "SyncQueueManager"
    /**
     * A task that fails with retryCount already at 5 is dropped; with BASE_RETRY_DELAY_MS the
     * longest wait before a retry is 1000 * 2^5 = 32000 ms.
     */
    private const val MAX_RETRY_COUNT : Int = 5
    private const val BASE_RETRY_DELAY_MS = 1000L
    private const val PREFS_NAME = "sync_queue_prefs"
    private const val KEY_PENDING_TASKS = "pending_tasks"

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later processQueue
     * and retryFailed launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    private var prefs: android.content.SharedPreferences? = null

    /**
     * Set by processQueue before it launches and cleared by the coroutine when the pass ends or
     * finds no user; while it is true, further processQueue calls return at once.
     */
    private var isProcessing = false

    enum class EntityType {
        TRIP, INCOME, EXPENSE, STOPOVER
    }

    enum class SyncOperation {
        INSERT, UPDATE, DELETE
    }

    /**
     * Stored as JSON, with entityType kept as the EntityType name string and turned back with
     * EntityType.valueOf in processTask; retryCount and lastAttemptTime drive the backoff in
     * shouldProcessTask.
     */
    data class SyncTask(
        val entityType: String,
        val entityId: String,
        val operation: SyncOperation,
        val retryCount: Int = 0,
        val lastAttemptTime: Long = 0,
        val lastError: String? = null
    )

    /**
     * ConcurrentLinkedQueue lets addToQueue callers and the processing coroutine offer and poll
     * from different threads.
     */
    internal val pendingQueue = ConcurrentLinkedQueue<SyncTask>()

    /**
     * Call before any other method: while prefs is null, loadPendingTasks and savePendingTasks
     * reach no storage because of the null-safe calls.
     */
    fun init(context: android.content.Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        loadPendingTasks()
    }

    private fun loadPendingTasks() {
        try {
            // A null result means nothing was ever saved, and the queue is left as it is.
            val json = prefs?.getString(KEY_PENDING_TASKS, null)
            if (json != null) {
                val type = object : TypeToken<List<SyncTask>>() {}.type
                val tasks: List<SyncTask> = gson.fromJson(json, type)
                // Loaded tasks are appended to whatever the queue already holds and keep their
                // retry counts and attempt times.
                tasks.forEach { pendingQueue.offer(it) }
                Log.d(TAG, "Loaded ${tasks.size} pending tasks from storage")

                updatePendingCount()
            }
        } catch (e: Exception) {
            // A malformed stored string is logged and skipped, leaving the queue without the saved
            // tasks.
            Log.e(TAG, "Failed to load pending tasks: ${e.message}")
        }
    }

    private fun updatePendingCount() {
        SyncStateManager.updatePendingSyncCount(pendingQueue.size)
    }

    internal fun savePendingTasks() {
        try {
            // The whole queue is snapshotted and rewritten on each save, so storage mirrors the
            // queue as of the last save; apply() writes asynchronously.
            val tasks = pendingQueue.toList()
            val json = gson.toJson(tasks)
            prefs?.edit()?.putString(KEY_PENDING_TASKS, json)?.apply()
            Log.d(TAG, "Saved ${tasks.size} pending tasks to storage")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save pending tasks: ${e.message}")
        }
    }

    /**
     * A later change overrides the earlier operation for the same entity (an INSERT followed by a
     * DELETE leaves only DELETE), resets retryCount to 0 and moves the entity to the tail. The new
     * task is due at once, because shouldProcessTask ignores backoff at retryCount 0.
     */
    fun addToQueue(entityType: EntityType, entityId: String, operation: SyncOperation) {
        val task = SyncTask(
            entityType = entityType.name,
            entityId = entityId,
            operation = operation,
            retryCount = 0,
            lastAttemptTime = System.currentTimeMillis()
        )
        val existing = pendingQueue.find {
            it.entityType == entityType.name && it.entityId == entityId
        }

        if (existing != null) {
            pendingQueue.remove(existing)
        }

        pendingQueue.offer(task)
        savePendingTasks()
        updatePendingCount()
        Log.d(TAG, "Added task to queue: $entityType $entityId $operation")
    }

    /**
     * Returns at once; the work runs on the IO scope, and the shared flag, set before the launch,
     * makes a call during a run a no-op.
     */
    fun processQueue(context: android.content.Context) {
        if (isProcessing) {
            Log.d(TAG, "Already processing queue, skipping")
            return
        }

        // An empty queue returns before the flag is set, so no sync start or result is reported.
        if (pendingQueue.isEmpty()) {
            Log.d(TAG, "Queue is empty, nothing to process")
            return
        }

        isProcessing = true
        scope.launch {
            val userId = UserManager.getUserId()

            // Without a user the pass ends before any notification, and every task stays queued
            // for a later call.
            if (userId.isBlank()) {
                Log.d(TAG, "No user logged in, cannot process queue")
                isProcessing = false
                return@launch
            }

            // Repositories are built fresh for each pass from the shared database and handed to
            // processTask.
            val database = AppDatabase.getDatabase(context)
            val tripRepository = TripRepository(database.tripDao())
            val incomeRepository = IncomeRepository(database.incomeDao())
            val expenseRepository = ExpenseRepository(database.expenseDao())
            val stopoverRepository = StopoverRepository(database.stopoverDao())

            // Captured once. Re-queued retries wait for a later pass, so processedCount stays
            // within totalTasks in the progress messages.
            val totalTasks = pendingQueue.size
            var processedCount : Int = 0
            var successCount : Int = 0
            var failCount : Int = 0
            // Tasks whose backoff has not passed, put back after the pass.
            val notDue = mutableListOf<SyncTask>()

            // totalTasks also counts tasks that will be skipped as not yet due.
            SyncStateManager.notifySyncStart(totalTasks, "正在同步待处理数据...")

            // The loop ends only when the queue is empty: every task has succeeded, waits in
            // notDue for its backoff, or was dropped after MAX_RETRY_COUNT retries.
            while (pendingQueue.isNotEmpty()) {
                // poll can still return null if another thread emptied the queue after the
                // isNotEmpty check; the break then ends the pass.
                val task = pendingQueue.poll() ?: break
                if (!shouldProcessTask(task)) {
                    notDue.add(task)
                    continue
                }

                // Only attempted tasks are counted here; skipped ones do not advance the progress.
                processedCount++
                SyncStateManager.notifySyncProgress(
                    current = processedCount,
                    total = totalTasks,
                    message = "同步中: ${task.entityType} $processedCount/$totalTasks"
                )

                val success = processTask(
                    task = task,
                    userId = userId,
                    tripRepository = tripRepository,
                    incomeRepository = incomeRepository,
                    expenseRepository = expenseRepository,
                    stopoverRepository = stopoverRepository
                )

                if (success) {
                    successCount++
                    Log.d(TAG, "Task processed successfully: ${task.entityType} ${task.entityId}")
                } else {
                    // failCount counts failed attempts, whether the task is then re-queued or
                    // dropped.
                    failCount++
                    if (task.retryCount < MAX_RETRY_COUNT) {
                        val updatedTask = task.copy(
                            retryCount = task.retryCount + 1,
                            lastAttemptTime = System.currentTimeMillis()
                        )
                        // A failed task goes back to the tail of the same queue. Its backoff
                        // (getNextRetryDelay) has not passed yet, so it moves to notDue and is
                        // tried again in a later pass. Starting from retryCount 0 that allows up to
                        // 6 attempts before the task is dropped.
                        pendingQueue.offer(updatedTask)
                        Log.d(TAG, "Task failed, re-queued for retry (${updatedTask.retryCount}/$MAX_RETRY_COUNT): ${task.entityType} ${task.entityId}")
                    } else {
                        // The task is not re-queued, so the save after the loop removes it from
                        // storage as well.
                        Log.e(TAG, "Task failed after $MAX_RETRY_COUNT retries: ${task.entityType} ${task.entityId}")
                    }
                }

                // Pauses 100 ms after every attempt, failures included, so a pass over 50 due
                // tasks takes at least 5 seconds.
                delay(100)
            }

            // Not-due tasks go back before the save, otherwise they would be missing from the
            // persisted list and lost on restart.
            pendingQueue.addAll(notDue)
            savePendingTasks()
            updatePendingCount()

            // 通知同步完成
            if (failCount == 0) {
                SyncStateManager.notifySyncSuccess(
                    count = successCount,
                    message = "同步完成，共处理 $successCount 条数据"
                )
            } else {
                // retryAction calls processQueue again, which is a no-op until isProcessing is
                // cleared below.
                SyncStateManager.notifySyncError(
                    message = "同步完成，成功 $successCount 条，失败 $failCount 条",
                    retryAction = { processQueue(context) }
                )
            }

            isProcessing = false
            Log.d(TAG, "Queue processing completed: success=$successCount, fail=$failCount")
        }
    }

    private suspend fun processTask(
        task: SyncTask,
        userId: String,
        tripRepository: TripRepository,
        incomeRepository: IncomeRepository,
        expenseRepository: ExpenseRepository,
        stopoverRepository: StopoverRepository
    ): Boolean {
        return try {
            // An entityType string that names no EntityType makes valueOf throw; the catch turns
            // that into false, so the task is retried and finally dropped like any other failure.
            when (EntityType.valueOf(task.entityType)) {
                EntityType.TRIP -> {
                    val entity = tripRepository.getTripById(task.entityId, userId)
                    // A missing local row counts as success, so the task is dropped rather than
                    // retried. A deletion of a row that is already gone locally is sent by id.
                    if (entity == null) {
                        Log.d(TAG, "Trip not found: ${task.entityId}, may already be deleted")
                        return task.operation != SyncOperation.DELETE || deleteById("trips", task.entityId)
                    }
                    // A DELETE whose row still exists is sent as the full row with isDeleted set,
                    // not as a request to remove it.
                    val entityToSync = if (task.operation == SyncOperation.DELETE) {
                        entity.copy(isDeleted = true)
                    } else {
                        entity
                    }
                    val syncSuccess = SyncService.syncTrip(entityToSync)
                    if (syncSuccess) {
                        // The local sync flag is set only after the server accepted the row; on
                        // failure it is left unchanged.
                        tripRepository.updateSyncStatus(entity.id, true, entity.id, userId)
                    }
                    syncSuccess
                }
                // Same steps as TRIP, using the income repository and the incomes table, including
                // the missing-row rule.
                EntityType.INCOME -> {
                    val entity = incomeRepository.getIncomeById(task.entityId, userId)
                    if (entity == null) {
                        return task.operation != SyncOperation.DELETE || deleteById("incomes", task.entityId)
                    }
                    val entityToSync = if (task.operation == SyncOperation.DELETE) {
                        entity.copy(isDeleted = true)
                    } else {
                        entity
                    }
                    val syncSuccess = SyncService.syncIncome(entityToSync)
                    if (syncSuccess) {
                        incomeRepository.updateSyncStatus(entity.id, true, entity.id, userId)
                    }
                    syncSuccess
                }
                // Same steps as TRIP, using the expense repository and the expenses table.
                EntityType.EXPENSE -> {
                    val entity = expenseRepository.getExpenseById(task.entityId, userId)
                    if (entity == null) {
                        return task.operation != SyncOperation.DELETE || deleteById("expenses", task.entityId)
                    }
                    val entityToSync = if (task.operation == SyncOperation.DELETE) {
                        entity.copy(isDeleted = true)
                    } else {
                        entity
                    }
                    val syncSuccess = SyncService.syncExpense(entityToSync)
                    if (syncSuccess) {
                        expenseRepository.updateSyncStatus(entity.id, true, entity.id, userId)
                    }
                    syncSuccess
                }
                // Same steps as TRIP, using the stopover repository and the stopovers table.
                EntityType.STOPOVER -> {
                    val entity = stopoverRepository.getStopoverById(task.entityId, userId)
                    if (entity == null) {
                        return task.operation != SyncOperation.DELETE || deleteById("stopovers", task.entityId)
                    }
                    val entityToSync = if (task.operation == SyncOperation.DELETE) {
                        entity.copy(isDeleted = true)
                    } else {
                        entity
                    }
                    val syncSuccess = SyncService.syncStopover(entityToSync)
                    if (syncSuccess) {
                        stopoverRepository.updateSyncStatus(entity.id, true, entity.id, userId)
                    }
                    syncSuccess
                }
            }
        } catch (e: Exception) {
            // Any exception from the lookup, the send or the status update is logged and reported
            // as a failed attempt.
            Log.e(TAG, "Error processing task: ${task.entityType} ${task.entityId}: ${e.message}")
            false
        }
    }

    /** Sends a deletion by id alone, for a row that is already gone locally. */
    private suspend fun deleteById(table: String, id: String): Boolean =
        DataSyncService.makeRequest("$table?id=eq.$id", "DELETE").first in 200..299

    /**
     * The filter result only feeds the log count; processQueue then runs a normal pass over the
     * whole queue, so tasks still inside their backoff keep waiting.
     */
    fun retryFailed(context: android.content.Context) {
        scope.launch {
            val failedTasks = pendingQueue.filter { it.retryCount > 0 }
            Log.d(TAG, "Retrying ${failedTasks.size} failed tasks")
            processQueue(context)
        }
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so this takes time linear in its length.
     */
    fun getPendingCount(): Int {
        return pendingQueue.size
    }

    /**
     * Drops every task, retries included, and writes the empty list to storage.
     */
    fun clearQueue() {
        pendingQueue.clear()
        savePendingTasks()
        updatePendingCount()
        Log.d(TAG, "Queue cleared")
    }

    /**
     * A task counts as retrying once it has failed at least once, that is, when retryCount is
     * above 0.
     */
    fun getQueueStatus(): String {
        val total = pendingQueue.size
        val failed = pendingQueue.count { it.retryCount > 0 }
        return "待同步: $total 条，失败重试: $failed 条"
    }

    /**
     * Doubles with each retry: retryCount 1 gives 2000 ms, 3 gives 8000 ms and 5 gives 32000 ms.
     */
    fun getNextRetryDelay(task: SyncTask): Long {
        return BASE_RETRY_DELAY_MS * (2.0.pow(task.retryCount)).toLong()
    }

    /**
     * Tasks with retryCount 0 are always due; a task with retryCount 2 last tried at time T
     * becomes due at T + 4000 ms.
     */
    fun shouldProcessTask(task: SyncTask): Boolean {
        if (task.retryCount == 0) return true

        val nextRetryTime = task.lastAttemptTime + getNextRetryDelay(task)
        return System.currentTimeMillis() >= nextRetryTime
    }
}
