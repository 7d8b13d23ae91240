/*
 * Keeps a trip's stopovers in the local database and mirrors each change to the cloud for the user
 * id from UserManager. Reads and counts go through StopoverRepository filtered by that id. Each
 * write saves locally first, then calls SyncService.syncStopover, and marks the row synced only
 * when that call returns true. A delete whose push fails is added to SyncQueueManager as a DELETE
 * instead.
 */
package com.example.mydaba.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.repository.StopoverRepository
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.UserManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * 经停地ViewModel
 */
class StopoverViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: StopoverRepository
    private var currentTripId: String = ""

    init {
        val database = AppDatabase.getDatabase(application)
        // The repository is built here from the shared database's stopover DAO, so it exists
        // before any constructor body runs.
        repository = StopoverRepository(database.stopoverDao())
    }

    /**
     * This delegates to the primary constructor, so init has already created the repository before
     * the trip id is stored.
     */
    constructor(application: Application, tripId: String) : this(application) {
        currentTripId = tripId
    }

    /**
     * 设置当前行程ID
     */
    fun setTripId(tripId: String) {
        currentTripId = tripId
    }

    /**
     * 获取行程的经停地列表（Flow）
     */
    fun getStopoversByTrip(tripId: String): Flow<List<Stopover>> {
        val userId = UserManager.getUserId()
        return repository.getStopoversByTrip(tripId, userId)
    }

    /**
     * 获取经停地详情
     */
    suspend fun getStopoverById(id: String): Stopover? {
        val userId = UserManager.getUserId()
        return repository.getStopoverById(id, userId)
    }

    /**
     * 添加经停地
     */
    fun insert(stopover: Stopover, onSuccess: () -> Unit = {}): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        // copy stamps the current user onto a new object and leaves the caller's stopover
        // unchanged.
        val stopWithUserId = stopover.copy(userId = userId)
        repository.insert(stopWithUserId)
        if (SyncService.syncStopover(stopWithUserId)) {
            // A newly inserted row has no separate cloud id yet, so its local id is recorded as
            // the cloud id.
            repository.updateSyncStatus(stopover.id, true, stopover.id, userId)
        }
        // This runs after the local insert whether the cloud push succeeded or not.
        onSuccess()
    }

    /**
     * 添加经停地（返回ID）
     */
    suspend fun insertAndGetId(stopover: Stopover): String {
        val userId = UserManager.getUserId()
        val stopWithUserId = stopover.copy(userId = userId)
        repository.insert(stopWithUserId)
        if (SyncService.syncStopover(stopWithUserId)) {
            repository.updateSyncStatus(stopover.id, true, stopover.id, userId)
        }
        // The caller suspends through both the local insert and the network push before getting
        // back the id it passed in.
        return stopover.id
    }

    /**
     * 更新经停地
     */
    fun update(stopover: Stopover): Job = viewModelScope.launch {
        val userId = UserManager.getUserId()
        val stopWithUserId = stopover.copy(userId = userId)
        repository.update(stopWithUserId)
        if (SyncService.syncStopover(stopWithUserId)) {
            // If cloudId is null, the local id is used. For example, a row with id "a" and no
            // cloudId is marked synced with cloud id "a".
            repository.updateSyncStatus(stopover.id, true, stopover.cloudId ?: stopover.id, userId)
        }
    }

    /**
     * 删除经停地（带同步）
     */
    fun delete(stopover: Stopover): Job = viewModelScope.launch {
        repository.delete(stopover)
        // The local row is removed first. This copy keeps the stopover's existing userId and only
        // flags it deleted so the server receives the deletion.
        val deletedStop = stopover.copy(isDeleted = true)
        if (SyncService.syncStopover(deletedStop)) {
            val userId = UserManager.getUserId()
            repository.updateSyncStatus(stopover.id, true, stopover.cloudId ?: stopover.id, userId)
        } else {
            // The entity type, the local id and the DELETE operation are recorded, so the deletion
            // is kept even though the local row is already gone.
            SyncQueueManager.addToQueue(
                SyncQueueManager.EntityType.STOPOVER,
                stopover.id,
                SyncQueueManager.SyncOperation.DELETE
            )
        }
    }

    /**
     * 删除行程的所有经停地
     */
    suspend fun deleteByTripId(tripId: String) {
        val userId = UserManager.getUserId()
        // This removes the rows only locally. Nothing here pushes to SyncService or queues a sync.
        repository.deleteByTripId(tripId, userId)
    }

    /**
     * 获取行程的经停地数量
     */
    suspend fun getStopoverCount(tripId: String): Int {
        val userId = UserManager.getUserId()
        return repository.getStopoverCount(tripId, userId)
    }

    /**
     * 获取当前用户所有经停地
     */
    fun getAllStopovers(): Flow<List<Stopover>> {
        val userId = UserManager.getUserId()
        return repository.getAllStopovers(userId)
    }
}
