/*
 * Passes stopover reads and writes through to the StopoverDao, scoping each call by userId. A
 * trip's stopovers can be streamed, counted or deleted in one call. Single stopovers are fetched,
 * inserted, updated or deleted individually. The sync pair lists the DAO's pending stopovers, then
 * writes back each one's sync flag and cloudId.
 */
package com.example.mydaba.data.repository

import com.example.mydaba.data.dao.StopoverDao
import com.example.mydaba.data.entity.Stopover
import kotlinx.coroutines.flow.Flow

class StopoverRepository(private val stopoverDao: StopoverDao) {

    fun getStopoversByTrip(tripId: String, userId: String): Flow<List<Stopover>> =
        stopoverDao.getStopoversByTrip(tripId, userId)

    suspend fun getStopoverById(id: String, userId: String): Stopover? =
        stopoverDao.getStopoverById(id, userId)

    suspend fun insert(stopover: Stopover) {
        stopoverDao.insert(stopover)
    }

    suspend fun update(stopover: Stopover) {
        stopoverDao.update(stopover)
    }

    suspend fun delete(stopover: Stopover) {
        stopoverDao.delete(stopover)
    }

    /**
     * Removes, in one DAO call, the stopovers filed under this trip and user.
     */
    suspend fun deleteByTripId(tripId: String, userId: String) {
        stopoverDao.deleteByTripId(tripId, userId)
    }

    suspend fun getStopoverCount(tripId: String, userId: String): Int =
        stopoverDao.getStopoverCount(tripId, userId)

    fun getAllStopovers(userId: String): Flow<List<Stopover>> = stopoverDao.getAllStopovers(userId)

    // Sync methods
    suspend fun getPendingSync(userId: String): List<Stopover> = stopoverDao.getPendingSync(userId)

    /**
     * Reads the row by id and userId and saves a copy that carries the new isSynced and cloudId. A
     * missing row is skipped silently. A call without cloudId stores null.
     */
    suspend fun updateSyncStatus(id: String, isSynced: Boolean, cloudId: String? = null, userId: String) {
        val stopover = getStopoverById(id, userId)
        stopover?.let {
            update(it.copy(isSynced = isSynced, cloudId = cloudId))
        }
    }
}
