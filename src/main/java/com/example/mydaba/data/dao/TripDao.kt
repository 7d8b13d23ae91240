/*
 * Room DAO for trips, with every query limited to one user_id. Some reads hide rows marked
 * is_deleted = 1, while lookups by id and by date range do not filter on the flag. The WithDetails
 * queries return each trip together with its related rows, which Room loads in extra queries run
 * inside one transaction. Rows with is_synced = 0 are pending upload, and getByCloudId matches
 * remote records.
 */
package com.example.mydaba.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import kotlinx.coroutines.flow.Flow

/**
 * DAO for Trip operations with userId filtering
 */
@Dao
interface TripDao {

    /**
     * Latest start first; emits again on changes to trips.
     */
    @Query("SELECT * FROM trips WHERE user_id = :userId AND is_deleted = 0 ORDER BY start_time DESC")
    fun getAllTrips(userId: String): Flow<List<Trip>>

    /**
     * Returns the trip even if it is soft-deleted.
     */
    @Query("SELECT * FROM trips WHERE user_id = :userId AND id = :id")
    suspend fun getTripById(id: String, userId: String): Trip?

    @Query("SELECT * FROM trips WHERE user_id = :userId AND cloud_id = :cloudId LIMIT 1")
    suspend fun getByCloudId(userId: String, cloudId: String): Trip?

    @Query("SELECT * FROM trips WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSync(userId: String): List<Trip>

    /**
     * Uses the same filter as getPendingSync, so it equals that list's length.
     */
    @Query("SELECT COUNT(*) FROM trips WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSyncCount(userId: String): Int

    /**
     * REPLACE deletes a row with the same id before inserting. Where a child table declares ON
     * DELETE CASCADE, as the v2 migration creates them, that delete can also remove the trip's
     * children.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trip: Trip)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(trips: List<Trip>)

    /**
     * Matches the row by primary key; if no row has that key, nothing changes.
     */
    @Update
    suspend fun update(trip: Trip)

    @Delete
    suspend fun delete(trip: Trip)

    /**
     * Deletes the single trip whose id is tripId, despite the method's name matching the child
     * DAOs' per-trip deletes.
     */
    @Query("DELETE FROM trips WHERE user_id = :userId AND id = :tripId")
    suspend fun deleteByTripId(tripId: String, userId: String)

    /**
     * Returns the number of purged trips.
     */
    @Query("DELETE FROM trips WHERE user_id = :userId AND is_deleted = 1")
    suspend fun cleanupDeleted(userId: String): Int

    @Query("DELETE FROM trips WHERE user_id = :userId")
    suspend fun deleteAll(userId: String)

    /**
     * The transaction keeps the trip and its related rows, which Room fetches in separate queries,
     * consistent with each other. Soft-deleted trips are still returned.
     */
    @Transaction
    @Query("SELECT * FROM trips WHERE user_id = :userId AND id = :id")
    suspend fun getTripWithDetails(id: String, userId: String): TripWithDetails?

    @Transaction
    @Query("SELECT * FROM trips WHERE user_id = :userId AND is_deleted = 0 ORDER BY start_time DESC")
    fun getAllTripsWithDetails(userId: String): Flow<List<TripWithDetails>>

    /**
     * Inclusive range on start_time, latest first; soft-deleted trips are not filtered out.
     */
    @Query("SELECT * FROM trips WHERE user_id = :userId AND start_time BETWEEN :startTime AND :endTime ORDER BY start_time DESC")
    fun getTripsByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Trip>>

    /**
     * Same rows as getTripsByDateRange, each with its related rows loaded inside one transaction.
     */
    @Transaction
    @Query("SELECT * FROM trips WHERE user_id = :userId AND start_time BETWEEN :startTime AND :endTime ORDER BY start_time DESC")
    fun getTripsWithDetailsByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<TripWithDetails>>
}
