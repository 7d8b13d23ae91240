/*
 * Room DAO for income rows, with every query restricted to one user_id. Reads skip rows marked
 * is_deleted = 1, and cleanupDeleted later purges them. Rows with is_synced = 0 form the upload
 * backlog, and getByCloudId links a remote record to its local row. Queries returning Flow emit
 * again on each change to the incomes table.
 */
package com.example.mydaba.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.mydaba.data.entity.Income
import kotlinx.coroutines.flow.Flow

/**
 * DAO for Income operations with userId filtering
 */
@Dao
interface IncomeDao {

    /**
     * Sorted by date, newest first; a new list is emitted after every write to incomes.
     */
    @Query("SELECT * FROM incomes WHERE user_id = :userId AND is_deleted = 0 ORDER BY date DESC")
    fun getAllIncomes(userId: String): Flow<List<Income>>

    @Query("SELECT * FROM incomes WHERE user_id = :userId AND trip_id = :tripId AND is_deleted = 0 ORDER BY date DESC")
    fun getIncomesByTrip(tripId: String, userId: String): Flow<List<Income>>

    /**
     * A soft-deleted income gives null, the same as a missing one.
     */
    @Query("SELECT * FROM incomes WHERE user_id = :userId AND id = :id AND is_deleted = 0")
    suspend fun getIncomeById(id: String, userId: String): Income?

    @Query("SELECT * FROM incomes WHERE user_id = :userId AND cloud_id = :cloudId LIMIT 1")
    suspend fun getByCloudId(userId: String, cloudId: String): Income?

    @Query("SELECT * FROM incomes WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSync(userId: String): List<Income>

    /**
     * Uses the same conditions as getPendingSync, so the count matches that list's length.
     */
    @Query("SELECT COUNT(*) FROM incomes WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSyncCount(userId: String): Int

    /**
     * With REPLACE, inserting an id that already exists deletes the old row and stores the new
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(income: Income)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(incomes: List<Income>)

    /**
     * Finds the row by primary key; if no row has that key, nothing is written.
     */
    @Update
    suspend fun update(income: Income)

    /**
     * A hard delete; the is_deleted flag is not used here.
     */
    @Delete
    suspend fun delete(income: Income)

    /**
     * Deletes all of the trip's incomes, including soft-deleted ones.
     */
    @Query("DELETE FROM incomes WHERE user_id = :userId AND trip_id = :tripId")
    suspend fun deleteByTripId(tripId: String, userId: String)

    /**
     * The returned Int is the number of purged rows.
     */
    @Query("DELETE FROM incomes WHERE user_id = :userId AND is_deleted = 1")
    suspend fun cleanupDeleted(userId: String): Int

    @Query("DELETE FROM incomes WHERE user_id = :userId")
    suspend fun deleteAll(userId: String)

    /**
     * Both bounds are inclusive. With no matching rows the SQL SUM is NULL, so the result is null
     * and not zero.
     */
    @Query("SELECT SUM(amount) FROM incomes WHERE user_id = :userId AND date BETWEEN :startTime AND :endTime AND is_deleted = 0")
    suspend fun getTotalIncomeByDateRange(startTime: Long, endTime: Long, userId: String): Double?

    @Query("SELECT * FROM incomes WHERE user_id = :userId AND date BETWEEN :startTime AND :endTime AND is_deleted = 0 ORDER BY date DESC")
    fun getIncomesByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Income>>
}
