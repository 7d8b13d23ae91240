/*
 * Connects the UI to stored expenses for the user that UserManager currently reports. Reads go
 * straight to the repository, filtered by that user id. Each write (insert, insertSync, update,
 * delete) follows the same order: change the local database, announce a sync start to
 * SyncStateManager, then push the record through SyncService. On failure it queues the expense id
 * in SyncQueueManager and reports an error with a retry action. On success it marks the local row
 * as synced and reports success.
 */
package com.example.mydaba.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.repository.ExpenseRepository
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.SyncStateManager
import com.example.mydaba.supabase.UserManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ExpenseViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ExpenseRepository
    
    init {
        val expenseDao = AppDatabase.getDatabase(application).expenseDao()
        repository = ExpenseRepository(expenseDao)
    }

    // 获取当前用户的所有支出
    fun getAllExpenses(): Flow<List<Expense>> {
        // The user id is read on each call and passed by value, so a flow obtained before a user
        // switch keeps filtering by the old user.
        val userId = UserManager.getUserId()
        return repository.getAllExpenses(userId)
    }
    
    // 获取当前用户指定日期范围内的支出
    fun getExpensesByDateRange(startTime: Long, endTime: Long): Flow<List<Expense>> {
        val userId = UserManager.getUserId()
        return repository.getExpensesByDateRange(startTime, endTime, userId)
    }
    
    // 获取指定时间范围内的支出总额
    suspend fun getTotalExpenseByDateRange(startTime: Long, endTime: Long): Double? {
        val userId = UserManager.getUserId()
        // The nullable total from the repository is passed through unchanged.
        return repository.getTotalExpenseByDateRange(startTime, endTime, userId)
    }

    // 使用同步服务添加支出
    fun insert(expense: Expense): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        // Stamping the current user id here means both the stored row and the synced record carry
        // it, whatever id the caller set.
        val localExpense = expense.copy(userId = userId)
        
        // 先保存到本地数据库
        repository.insert(localExpense)
        
        // 使用同步服务进行云端同步
        SyncStateManager.notifySyncStart(1, "正在同步支出记录...")
        
        // The local insert has already run, so after a failed sync the row still exists locally
        // and only the queue entry marks it as pending upload.
        val success = SyncService.syncExpense(localExpense)
        
        if (!success) {
            // 如果云端同步失败，加入待同步队列
            SyncQueueManager.addToQueue(
                SyncQueueManager.EntityType.EXPENSE,
                expense.id,
                SyncQueueManager.SyncOperation.INSERT
            )

            // The retry action passes only the application to processQueue, no expense id. It runs
            // whenever SyncStateManager invokes it.
            SyncStateManager.notifySyncError("支出记录同步失败，已加入待同步队列") {
                // 重试操作
                SyncQueueManager.processQueue(getApplication())
            }
        } else {
            // 更新本地记录的同步状态
            repository.updateSyncStatus(expense.id, true, expense.id, userId)
            // Here the local id is passed as the cloud id, while update and delete pass cloudId
            // when it is set.
            SyncStateManager.notifySyncSuccess(1, "支出记录同步成功")
        }
    }
    
    // 使用同步服务添加支出（挂起函数）
    suspend fun insertSync(expense: Expense) {
        // Same steps as insert, but it runs in the caller's coroutine rather than viewModelScope.
        // It returns only after syncing and status reporting finish, and exceptions reach the
        // caller.
        val userId = UserManager.getUserId()
        val localExpense = expense.copy(userId = userId)
        
        // 先保存到本地数据库
        repository.insert(localExpense)
        
        // 使用同步服务进行云端同步
        SyncStateManager.notifySyncStart(1, "正在同步支出记录...")
        
        val success = SyncService.syncExpense(localExpense)
        
        if (!success) {
            // 如果云端同步失败，加入待同步队列
            SyncQueueManager.addToQueue(
                SyncQueueManager.EntityType.EXPENSE,
                expense.id,
                SyncQueueManager.SyncOperation.INSERT
            )

            SyncStateManager.notifySyncError("支出记录同步失败，已加入待同步队列") {
                // 重试操作
                SyncQueueManager.processQueue(getApplication())
            }
        } else {
            // 更新本地记录的同步状态
            repository.updateSyncStatus(expense.id, true, expense.id, userId)
            SyncStateManager.notifySyncSuccess(1, "支出记录同步成功")
        }
    }

    // 使用同步服务更新支出
    fun update(expense: Expense): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()

        // 更新本地数据库
        val updatedExpense = expense.copy(
            userId = userId,
            updatedAt = System.currentTimeMillis()
        )
        // updatedAt is set once before both the local save and the sync, so both copies carry the
        // same timestamp.
        repository.update(updatedExpense)

        // 使用同步服务进行云端同步
        SyncStateManager.notifySyncStart(1, "正在同步支出更新...")
        
        val success = SyncService.syncExpense(updatedExpense)
        
        if (!success) {
            // 如果云端同步失败，加入待同步队列
            SyncQueueManager.addToQueue(
                SyncQueueManager.EntityType.EXPENSE,
                expense.id,
                SyncQueueManager.SyncOperation.UPDATE
            )

            SyncStateManager.notifySyncError("支出更新同步失败，已加入待同步队列") {
                // 重试操作
                SyncQueueManager.processQueue(getApplication())
            }
        } else {
            // 更新本地记录的同步状态
            repository.updateSyncStatus(expense.id, true, expense.cloudId ?: expense.id, userId)
            // With cloudId ?: id, a null cloudId makes the local id be recorded in its place.
            SyncStateManager.notifySyncSuccess(1, "支出更新同步成功")
        }
    }

    // 使用同步服务删除支出
    fun delete(expense: Expense): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        
        // 标记为删除
        val deletedExpense = expense.copy(isDeleted = true, updatedAt = System.currentTimeMillis())
        // The repository receives the unmodified expense. Only the copy sent to SyncService
        // carries isDeleted = true and the new updatedAt.
        repository.delete(expense)
        
        // 使用同步服务进行云端同步
        SyncStateManager.notifySyncStart(1, "正在同步删除操作...")
        
        val success = SyncService.syncExpense(deletedExpense)
        
        // The DELETE entry is queued under the local id, so a retry can find it even if the local
        // row is gone.
        if (!success) {
            // 如果云端同步失败，加入待同步队列
            SyncQueueManager.addToQueue(
                SyncQueueManager.EntityType.EXPENSE,
                expense.id,
                SyncQueueManager.SyncOperation.DELETE
            )

            SyncStateManager.notifySyncError("删除同步失败，已加入待同步队列") {
                // 重试操作
                SyncQueueManager.processQueue(getApplication())
            }
        } else {
            // 更新本地记录的同步状态
            repository.updateSyncStatus(expense.id, true, expense.cloudId ?: expense.id, userId)
            SyncStateManager.notifySyncSuccess(1, "删除同步成功")
        }
    }
}
