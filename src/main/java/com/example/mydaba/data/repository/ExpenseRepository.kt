package com.example.mydaba.data.repository

import com.example.mydaba.data.dao.ExpenseDao
import com.example.mydaba.data.entity.Expense
import kotlinx.coroutines.flow.Flow

class ExpenseRepository(private val expenseDao: ExpenseDao) {

    fun getAllExpenses(userId: String): Flow<List<Expense>> = expenseDao.getAllExpenses(userId)

    suspend fun getExpenseById(id: String, userId: String): Expense? = expenseDao.getExpenseById(id, userId)

    fun getExpensesByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Expense>> {
        return expenseDao.getExpensesByDateRange(startTime, endTime, userId)
    }

    fun getExpensesByTrip(tripId: String, userId: String): Flow<List<Expense>> = expenseDao.getExpensesByTrip(tripId, userId)

    suspend fun getTotalExpenseByDateRange(startTime: Long, endTime: Long, userId: String): Double {
        // A null total from the DAO is reported as 0.0, so callers always get a number, even for a
        // range with no expenses.
        return expenseDao.getTotalExpenseByDateRange(startTime, endTime, userId) ?: 0.0
    }

    suspend fun insert(expense: Expense) {
        expenseDao.insert(expense)
    }

    suspend fun update(expense: Expense) {
        expenseDao.update(expense)
    }

    suspend fun delete(expense: Expense) {
        expenseDao.delete(expense)
    }

    // Sync methods
    suspend fun getPendingSync(userId: String): List<Expense> = expenseDao.getPendingSync(userId)

    /**
     * Read-then-write: if no expense matches this id and userId, nothing is written and no error is
     * raised.
     */
    suspend fun updateSyncStatus(id: String, isSynced: Boolean, cloudId: String? = null, userId: String) {
        val expense = getExpenseById(id, userId)
        expense?.let {
            // Leaving cloudId at its default null overwrites any stored cloudId with null.
            update(it.copy(isSynced = isSynced, cloudId = cloudId))
        }
    }
}
