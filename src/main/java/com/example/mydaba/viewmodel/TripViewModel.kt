/*
 * Gives the UI the current user's trips and sends each local trip change to the remote side,
 * together with the trip's incomes, expenses and stopovers. Reads return flows or a suspend
 * result, filtered by the id UserManager returns at call time. Writes change the local database
 * through the repositories first, then run syncTripWithRelatedData. That method sends the trip and
 * then each related record one at a time. Each success is marked as synced locally, each failure
 * is queued in SyncQueueManager, and progress and the final result go to SyncStateManager.
 */
package com.example.mydaba.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.data.repository.ExpenseRepository
import com.example.mydaba.data.repository.IncomeRepository
import com.example.mydaba.data.repository.StopoverRepository
import com.example.mydaba.data.repository.TripRepository
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncQueueManager.SyncOperation
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.SyncStateManager
import com.example.mydaba.supabase.UserManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TripViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TripRepository
    private val incomeRepository: IncomeRepository
    private val expenseRepository: ExpenseRepository
    private val stopoverRepository: StopoverRepository

    /**
     * All four repositories wrap DAOs from the same database instance. They are assigned here
     * because the vals are declared without initializers.
     */
    init {
        val database = AppDatabase.getDatabase(application)
        repository = TripRepository(database.tripDao())
        incomeRepository = IncomeRepository(database.incomeDao())
        expenseRepository = ExpenseRepository(database.expenseDao())
        stopoverRepository = StopoverRepository(database.stopoverDao())
    }

    /**
     * Each read looks up the user id when it is called, so the flow it returns stays bound to that
     * id even if the current user changes later.
     */
    fun getAllTrips(): Flow<List<Trip>> {
        val userId = UserManager.getUserId()
        return repository.getAllTrips(userId)
    }

    fun getAllTripsWithDetails(): Flow<List<TripWithDetails>> {
        val userId = UserManager.getUserId()
        return repository.getAllTripsWithDetails(userId)
    }

    suspend fun getTripWithDetails(id: String): TripWithDetails? {
        val userId = UserManager.getUserId()
        return repository.getTripWithDetails(id, userId)
    }

    fun getTripsByDateRange(startTime: Long, endTime: Long): Flow<List<Trip>> {
        val userId = UserManager.getUserId()
        return repository.getTripsByDateRange(startTime, endTime, userId)
    }

    fun getTripsWithDetailsByDateRange(startTime: Long, endTime: Long): Flow<List<TripWithDetails>> {
        val userId = UserManager.getUserId()
        return repository.getTripsWithDetailsByDateRange(startTime, endTime, userId)
    }

    /**
     * The sync runs in a child coroutine, so onSuccess fires right after the local insert and does
     * not wait for network calls. It receives trip.id, which matches the stored row because copy
     * only replaces userId.
     */
    fun insert(trip: Trip, onSuccess: (String) -> Unit = {}) = viewModelScope.launch {
        // 确保行程有用户ID
        val userId = UserManager.getUserId()
        val tripWithUserId = trip.copy(userId = userId)
        
        repository.insert(tripWithUserId)
        launch {
            syncTripWithRelatedData(tripWithUserId, SyncOperation.INSERT)
        }
        onSuccess(trip.id)
    }

    /**
     * Unlike insert, this suspends the caller until the whole sync has finished, including every
     * related record, and only then returns the id.
     */
    suspend fun insertAndGetId(trip: Trip): String {
        // 确保行程有用户ID
        val userId = UserManager.getUserId()
        val tripWithUserId = trip.copy(userId = userId)
        
        repository.insert(tripWithUserId)
        syncTripWithRelatedData(tripWithUserId, SyncOperation.INSERT)
        return trip.id
    }

    /**
     * The stored row gets a fresh updatedAt and the current userId. As in insert, the remote sync
     * runs in a child coroutine after the local update.
     */
    fun update(trip: Trip) = viewModelScope.launch {
        // 确保行程有用户ID
        val userId = UserManager.getUserId()
        val tripWithUserId = trip.copy(userId = userId, updatedAt = System.currentTimeMillis())
        
        repository.update(tripWithUserId)
        launch {
            syncTripWithRelatedData(tripWithUserId, SyncOperation.UPDATE)
        }
    }

    /**
     * updatedTrip is only sent to the remote side as a record flagged deleted with a new
     * timestamp. The local row is removed using the trip as it was passed in.
     */
    fun delete(trip: Trip) = viewModelScope.launch {
        val userId = UserManager.getUserId()
        
        // 标记行程为删除，用于同步
        val updatedTrip = trip.copy(
            updatedAt = System.currentTimeMillis(),
            isDeleted = true
        )
        
        // The related incomes, expenses and stopovers are read once with first() before
        // repository.delete. These lists are passed to the sync, so it uses them instead of
        // querying again after the row is gone.
        launch {
            // 获取关联数据
            val relatedIncomes = incomeRepository.getIncomesByTrip(trip.id, userId).first()
            val relatedExpenses = expenseRepository.getExpensesByTrip(trip.id, userId).first()
            val relatedStopovers = stopoverRepository.getStopoversByTrip(trip.id, userId).first()
            
            // 本地硬删除
            repository.delete(trip)
            
            // 同步删除到Supabase
            syncTripWithRelatedData(
                trip = updatedTrip,
                operation = SyncOperation.DELETE,
                relatedIncomes = relatedIncomes,
                relatedExpenses = relatedExpenses,
                relatedStopovers = relatedStopovers
            )
        }
    }

    /**
     * A null list means the matching records are queried when this runs. A non-null list is used
     * as given, even if it is empty.
     */
    private suspend fun syncTripWithRelatedData(
        trip: Trip, 
        operation: SyncOperation,
        relatedIncomes: List<Income>? = null,
        relatedExpenses: List<Expense>? = null,
        relatedStopovers: List<Stopover>? = null
    ) {
        val userId = UserManager.getUserId()
        val context = getApplication<Application>()

        // 获取所有关联数据
        val incomes = relatedIncomes ?: incomeRepository.getIncomesByTrip(trip.id, userId).first()
        val expenses = relatedExpenses ?: expenseRepository.getExpensesByTrip(trip.id, userId).first()
        val stopovers = relatedStopovers ?: stopoverRepository.getStopoversByTrip(trip.id, userId).first()

        // 计算总数
        val total = 1 + incomes.size + expenses.size + stopovers.size
        if (total == 0) return

        // 开始同步
        SyncStateManager.notifySyncStart(total, "正在同步行程及关联数据...")

        // total counts the trip plus every related record. For example, a trip with 2 incomes, 3
        // expenses and no stopovers gives 1 + 2 + 3 + 0 = 6, so progress goes from 1/6 to 6/6.
        var completed = 0
        var success = 0
        var error = 0

        // 1. 同步行程
        val tripSuccess = SyncService.syncTrip(trip)
        // completed counts every attempt, whether it succeeds or fails, so progress always reaches
        // total.
        completed++

        if (!tripSuccess) {
            // The queue entry holds only the type, the original id and the same operation, not the
            // modified copy that was sent.
            SyncQueueManager.addToQueue(
                entityType = SyncQueueManager.EntityType.TRIP,
                entityId = trip.id,
                operation = operation
            )
            error++
        } else {
            // On success the local row is flagged as synced, with the trip id passed in both id
            // positions and scoped to the current user.
            repository.updateSyncStatus(trip.id, true, trip.id, userId)
            success++
        }

        SyncStateManager.notifySyncProgress(completed, total, "正在同步行程...")

        // 2. 同步收入
        for (income in incomes) {
            // 创建收入操作副本
            val incomeOp = when (operation) {
                // INSERT and UPDATE build the same copy with the current userId. DELETE also
                // stamps updatedAt and sets isDeleted, so the remote side receives a deletion
                // marker.
                SyncOperation.INSERT -> income.copy(userId = userId)
                SyncOperation.UPDATE -> income.copy(userId = userId)
                SyncOperation.DELETE -> income.copy(
                    userId = userId,
                    updatedAt = System.currentTimeMillis(),
                    isDeleted = true
                )
            }

            val incomeSuccess = SyncService.syncIncome(incomeOp)
            completed++

            if (!incomeSuccess) {
                // A failed income is queued by its original id with the batch's operation, and the
                // loop carries on with the next record.
                SyncQueueManager.addToQueue(
                    entityType = SyncQueueManager.EntityType.INCOME,
                    entityId = income.id,
                    operation = operation
                )
                error++
            } else {
                incomeRepository.updateSyncStatus(income.id, true, income.id, userId)
                success++
            }

            // Progress is reported after each record, using the running completed count against
            // the fixed total.
            SyncStateManager.notifySyncProgress(completed, total, "正在同步收入...")
        }

        // 3. 同步支出
        for (expense in expenses) {
            // 创建支出操作副本
            val expenseOp = when (operation) {
                // Expenses follow the same rules as incomes: a plain user-scoped copy for insert
                // or update, and a flagged copy for delete.
                SyncOperation.INSERT -> expense.copy(userId = userId)
                SyncOperation.UPDATE -> expense.copy(userId = userId)
                SyncOperation.DELETE -> expense.copy(
                    userId = userId,
                    updatedAt = System.currentTimeMillis(),
                    isDeleted = true
                )
            }

            val expenseSuccess = SyncService.syncExpense(expenseOp)
            completed++

            if (!expenseSuccess) {
                // A failed expense is queued under EXPENSE and counted as an error, without
                // stopping the remaining records.
                SyncQueueManager.addToQueue(
                    entityType = SyncQueueManager.EntityType.EXPENSE,
                    entityId = expense.id,
                    operation = operation
                )
                error++
            } else {
                expenseRepository.updateSyncStatus(expense.id, true, expense.id, userId)
                success++
            }

            SyncStateManager.notifySyncProgress(completed, total, "正在同步支出...")
        }

        // 4. 同步途径点
        for (stopover in stopovers) {
            // 创建途径点操作副本
            val stopoverOp = when (operation) {
                // Stopovers use the same copy rules as incomes and expenses.
                SyncOperation.INSERT -> stopover.copy(userId = userId)
                SyncOperation.UPDATE -> stopover.copy(userId = userId)
                SyncOperation.DELETE -> stopover.copy(
                    userId = userId,
                    updatedAt = System.currentTimeMillis(),
                    isDeleted = true
                )
            }

            val stopoverSuccess = SyncService.syncStopover(stopoverOp)
            completed++

            if (!stopoverSuccess) {
                // A failed stopover is queued under STOPOVER, like the other record types.
                SyncQueueManager.addToQueue(
                    entityType = SyncQueueManager.EntityType.STOPOVER,
                    entityId = stopover.id,
                    operation = operation
                )
                error++
            } else {
                stopoverRepository.updateSyncStatus(stopover.id, true, stopover.id, userId)
                success++
            }

            SyncStateManager.notifySyncProgress(completed, total, "正在同步途径点...")
        }

        // 同步完成，显示结果
        if (error == 0 && success == 0 && operation == SyncOperation.DELETE) {
            SyncStateManager.notifySyncSuccess(success, "删除同步成功")
        } else if (error == 0) {
            // This branch is used when no record failed. For example, a trip with 2 incomes that
            // all succeed reports 3 records.
            SyncStateManager.notifySyncSuccess(success, "同步成功，共 $success 条数据")
        } else {
            // Any failure produces a summary such as 1 succeeded and 2 failed, with a callback
            // that runs processQueue with the application context over the queued entries.
            SyncStateManager.notifySyncError("同步完成，成功 $success 条，失败 $error 条") {
                SyncQueueManager.processQueue(context)
            }
        }
    }
}
