/*
 * Room DAO for the stops of a trip, with each query limited to one user_id. Unlike the other DAOs,
 * most stopover reads ignore is_deleted and return soft-deleted rows too. Only the pending-sync
 * pair excludes them. Flow queries emit again when the stopovers table changes.
 */
package com.example.mydaba.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.mydaba.data.entity.Stopover
import kotlinx.coroutines.flow.Flow

/**
 * DAO for Stopover operations with userId filtering
 */
@Dao
interface StopoverDao {

    /**
     * Ordered by stop_time ascending, earliest stop first, not by the sequence column;
     * soft-deleted stops are included.
     */
    @Query("SELECT * FROM stopovers WHERE user_id = :userId AND trip_id = :tripId ORDER BY stop_time ASC")
    fun getStopoversByTrip(tripId: String, userId: String): Flow<List<Stopover>>

    /**
     * Returns a row even when it is marked deleted.
     */
    @Query("SELECT * FROM stopovers WHERE user_id = :userId AND id = :id")
    suspend fun getStopoverById(id: String, userId: String): Stopover?

    @Query("SELECT * FROM stopovers WHERE user_id = :userId AND cloud_id = :cloudId LIMIT 1")
    suspend fun getByCloudId(userId: String, cloudId: String): Stopover?

    @Query("SELECT * FROM stopovers WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSync(userId: String): List<Stopover>

    /**
     * Same filter as getPendingSync, so it equals that list's size.
     */
    @Query("SELECT COUNT(*) FROM stopovers WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSyncCount(userId: String): Int

    /**
     * REPLACE overwrites an existing row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(stopover: Stopover)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(stopovers: List<Stopover>)

    @Update
    suspend fun update(stopover: Stopover)

    @Delete
    suspend fun delete(stopover: Stopover)

    /**
     * Deletes every stop of the trip, including soft-deleted ones.
     */
    @Query("DELETE FROM stopovers WHERE user_id = :userId AND trip_id = :tripId")
    suspend fun deleteByTripId(tripId: String, userId: String)

    /**
     * Returns the number of removed rows.
     */
    @Query("DELETE FROM stopovers WHERE user_id = :userId AND is_deleted = 1")
    suspend fun cleanupDeleted(userId: String): Int

    @Query("DELETE FROM stopovers WHERE user_id = :userId")
    suspend fun deleteAll(userId: String)

    /**
     * Newest stop first across all trips; soft-deleted stops are included.
     */
    @Query("SELECT * FROM stopovers WHERE user_id = :userId ORDER BY stop_time DESC")
    fun getAllStopovers(userId: String): Flow<List<Stopover>>

    /**
     * Counts soft-deleted stops as well.
     */
    @Query("SELECT COUNT(*) FROM stopovers WHERE user_id = :userId AND trip_id = :tripId")
    suspend fun getStopoverCount(tripId: String, userId: String): Int
}
