/*
 * Serves the current user's income records from the local database and, for each write, saves the
 * change locally first and then pushes it to the server through SyncService. Every read and write
 * fetches the user id from UserManager at call time and stamps or filters with it. Each write
 * follows the same order: a local write, a sync-start notice, one sync attempt, then either a
 * success notice or a queued retry. On success the local row's sync status is updated, and on
 * failure a SyncQueueManager entry is added. The UI is told about progress and results through
 * SyncStateManager.
 */
package com.example.mydaba.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.repository.IncomeRepository
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.SyncStateManager
import com.example.mydaba.supabase.UserManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class IncomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once in init from the database's income DAO, and every method below goes through it.
     */
    private val repository: IncomeRepository
    
    init {
        val incomeDao = AppDatabase.getDatabase(application).incomeDao()
        repository = IncomeRepository(incomeDao)
    }
    
    /**
     * The user id is read when this is called, so the returned Flow stays tied to that user and
     * must be requested again after the user changes.
     */
    fun getAllIncomes(): Flow<List<Income>> {
        val userId = UserManager.getUserId()
        return repository.getAllIncomes(userId)
    }
    
    fun getIncomesByDateRange(startTime: Long, endTime: Long): Flow<List<Income>> {
        val userId = UserManager.getUserId()
        return repository.getIncomesByDateRange(startTime, endTime, userId)
    }
    
    /**
     * Unlike the Flow queries, this suspends and returns a single total rather than a stream that
     * updates.
     */
    suspend fun getTotalIncomeByDateRange(startTime: Long, endTime: Long): Double {
        val userId = UserManager.getUserId()
        return repository.getTotalIncomeByDateRange(startTime, endTime, userId)
    }
    
    /**
     * Runs in viewModelScope, so the work is cancelled if the ViewModel is cleared, and the
     * returned Job lets a caller wait for it. The local insert comes before the network call, so
     * the record is kept even when the sync fails.
     */
    fun insert(income: Income): Job = viewModelScope.launch {
        // 确保收入记录中的userId是当前登录用户的ID
        val userId = UserManager.getUserId()
        // copy keeps the id, so income.id below names the same row that was just inserted.
        val incomeWithUser = income.copy(userId = userId)
        // 保存到本地数据库
        repository.insert(incomeWithUser)
        
        // 使用SyncStateManager显示加载状态
        SyncStateManager.notifySyncStart(total = 1, message = "正在同步收入记录...")
        
        // 同步到服务端，使用带有正确userId的收入记录
        val success = SyncService.syncIncome(incomeWithUser)
        
        // The callback passed with the error notice runs processQueue with the application
        // context. On success the local id is also passed as the cloud id.
        if (!success) {
            // 如果同步失败，添加到同步队列
            SyncQueueManager.addToQueue(
                entityType = SyncQueueManager.EntityType.INCOME,
                entityId = income.id,
                operation = SyncQueueManager.SyncOperation.INSERT
            )
            SyncStateManager.notifySyncError("收入记录同步失败，已加入待同步队列") { 
                SyncQueueManager.processQueue(getApplication()) 
            }
        } else {
            // 标记为已同步，使用正确的userId
            repository.updateSyncStatus(income.id, true, income.id, userId)
            // 通知同步成功
            SyncStateManager.notifySyncSuccess(count = 1, message = "收入记录同步成功")
        }
    }
    
    /**
     * Does the same steps as insert but suspends in the caller's coroutine instead of launching,
     * so the caller resumes only after the local write and the sync attempt finish.
     */
    suspend fun insertSync(income: Income) {
        // 确保收入记录中的userId是当前登录用户的ID
        val userId = UserManager.getUserId()
        val incomeWithUser = income.copy(userId = userId)
        // 同步插入收入记录
        repository.insert(incomeWithUser)
        
        // 使用SyncStateManager显示加载状态
        SyncStateManager.notifySyncStart(total = 1, message = "正在同步收入记录...")
        
        // 同步到服务端，使用带有正确userId的收入记录
        val success = SyncService.syncIncome(incomeWithUser)
        
        if (!success) {
            // 如果同步失败，添加到同步队列
            SyncQueueManager.addToQueue(
                entityType = SyncQueueManager.EntityType.INCOME,
                entityId = income.id,
                operation = SyncQueueManager.SyncOperation.INSERT
            )
            SyncStateManager.notifySyncError("收入记录同步失败，已加入待同步队列") { 
                SyncQueueManager.processQueue(getApplication()) 
            }
        } else {
            // 标记为已同步，使用正确的userId
            repository.updateSyncStatus(income.id, true, income.id, userId)
            // 通知同步成功
            SyncStateManager.notifySyncSuccess(count = 1, message = "收入记录同步成功")
        }
    }
    
    /**
     * userId and a fresh updatedAt are set once, so the local row and the server copy carry the
     * same timestamp.
     */
    fun update(income: Income): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        // 更新收入时更新updatedAt字段
        val updatedIncome = income.copy(userId = userId, updatedAt = System.currentTimeMillis())
        // 更新本地数据库
        repository.update(updatedIncome)
        
        // 使用SyncStateManager显示加载状态
        SyncStateManager.notifySyncStart(total = 1, message = "正在同步收入更新...")
        
        // 同步到服务端
        val success = SyncService.syncIncome(updatedIncome)
        
        // On success the cloud id falls back to the local id when cloudId is null, so cloudId null
        // with id 7 records 7.
        if (!success) {
            // 如果同步失败，添加到同步队列
            SyncQueueManager.addToQueue(
                entityType = SyncQueueManager.EntityType.INCOME,
                entityId = income.id,
                operation = SyncQueueManager.SyncOperation.UPDATE
            )
            SyncStateManager.notifySyncError("收入更新同步失败，已加入待同步队列") { 
                SyncQueueManager.processQueue(getApplication()) 
            }
        } else {
            // 标记为已同步，使用正确的userId
            repository.updateSyncStatus(income.id, true, income.cloudId ?: income.id, userId)
            // 通知同步成功
            SyncStateManager.notifySyncSuccess(count = 1, message = "收入更新同步成功")
        }
    }
    
    /**
     * The row is removed locally first, while the server is sent a copy flagged isDeleted with a
     * new updatedAt. The deletion therefore reaches the server as a changed record.
     */
    fun delete(income: Income): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        // 标记为已删除并更新updatedAt字段，用于同步到服务端
        val deletedIncome = income.copy(isDeleted = true, updatedAt = System.currentTimeMillis())
        // 从本地数据库删除
        repository.delete(income)
        
        // 使用SyncStateManager显示加载状态
        SyncStateManager.notifySyncStart(total = 1, message = "正在同步删除操作...")
        
        // 同步删除操作到服务端
        val success = SyncService.syncIncome(deletedIncome)
        
        // As with the other writes, the queue entry holds only the entity type, the local id and
        // the operation, here DELETE.
        if (!success) {
            // 如果同步失败，添加到同步队列
            SyncQueueManager.addToQueue(
                entityType = SyncQueueManager.EntityType.INCOME,
                entityId = income.id,
                operation = SyncQueueManager.SyncOperation.DELETE
            )
            SyncStateManager.notifySyncError("删除同步失败，已加入待同步队列") { 
                SyncQueueManager.processQueue(getApplication()) 
            }
        } else {
            // 标记操作已同步，使用正确的userId
            repository.updateSyncStatus(income.id, true, income.cloudId ?: income.id, userId)
            // 通知同步成功
            SyncStateManager.notifySyncSuccess(count = 1, message = "删除同步成功")
        }
    }
}
