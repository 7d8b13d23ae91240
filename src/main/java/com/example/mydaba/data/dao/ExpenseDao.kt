/*
 * Room DAO for expense rows. Every query is limited to one user through user_id. Rows with
 * is_deleted = 1 are hidden from reads but stay in the table until cleanupDeleted removes them.
 * Rows with is_synced = 0 form the pending-upload set, and getByCloudId finds the local row for a
 * remote id. The Flow-returning queries emit again whenever the expenses table changes.
 */
package com.example.mydaba.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.mydaba.data.entity.Expense
import kotlinx.coroutines.flow.Flow

/**
 * DAO for Expense operations with userId filtering
 */
@Dao
interface ExpenseDao {

    /**
     * Newest first; the Flow emits a fresh list after every write to the expenses table.
     */
    @Query("SELECT * FROM expenses WHERE user_id = :userId AND is_deleted = 0 ORDER BY date DESC")
    fun getAllExpenses(userId: String): Flow<List<Expense>>

    @Query("SELECT * FROM expenses WHERE user_id = :userId AND trip_id = :tripId AND is_deleted = 0 ORDER BY date DESC")
    fun getExpensesByTrip(tripId: String, userId: String): Flow<List<Expense>>

    /**
     * Also returns null when the row exists but is soft-deleted.
     */
    @Query("SELECT * FROM expenses WHERE user_id = :userId AND id = :id AND is_deleted = 0")
    suspend fun getExpenseById(id: String, userId: String): Expense?

    @Query("SELECT * FROM expenses WHERE user_id = :userId AND cloud_id = :cloudId LIMIT 1")
    suspend fun getByCloudId(userId: String, cloudId: String): Expense?

    @Query("SELECT * FROM expenses WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSync(userId: String): List<Expense>

    /**
     * Uses the same filter as getPendingSync, so it equals the size of that list.
     */
    @Query("SELECT COUNT(*) FROM expenses WHERE user_id = :userId AND is_synced = 0 AND is_deleted = 0")
    suspend fun getPendingSyncCount(userId: String): Int

    /**
     * REPLACE means a row with the same primary key is removed and then inserted again rather than
     * raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(expense: Expense)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(expenses: List<Expense>)

    /**
     * Matches the row by primary key; if no row has that key, nothing changes.
     */
    @Update
    suspend fun update(expense: Expense)

    /**
     * Physically removes the row rather than setting is_deleted.
     */
    @Delete
    suspend fun delete(expense: Expense)

    /**
     * Removes the trip's expenses whether or not they are soft-deleted.
     */
    @Query("DELETE FROM expenses WHERE user_id = :userId AND trip_id = :tripId")
    suspend fun deleteByTripId(tripId: String, userId: String)

    /**
     * Returns how many soft-deleted rows were removed.
     */
    @Query("DELETE FROM expenses WHERE user_id = :userId AND is_deleted = 1")
    suspend fun cleanupDeleted(userId: String): Int

    @Query("DELETE FROM expenses WHERE user_id = :userId")
    suspend fun deleteAll(userId: String)

    /**
     * BETWEEN includes both ends. SUM over no matching rows yields NULL, which arrives as null and
     * not 0.0.
     */
    @Query("SELECT SUM(amount) FROM expenses WHERE user_id = :userId AND date BETWEEN :startTime AND :endTime AND is_deleted = 0")
    suspend fun getTotalExpenseByDateRange(startTime: Long, endTime: Long, userId: String): Double?

    @Query("SELECT * FROM expenses WHERE user_id = :userId AND date BETWEEN :startTime AND :endTime AND is_deleted = 0 ORDER BY date DESC")
    fun getExpensesByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Expense>>
}
