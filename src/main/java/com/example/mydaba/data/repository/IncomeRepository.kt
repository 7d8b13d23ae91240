/*
 * Passes every income read and write straight to the IncomeDao, with the caller's userId scoping
 * each query to one user. Reads come back either as Flow streams or as one-shot suspend results.
 * Writes take whole Income objects. For syncing, a caller fetches the DAO's pending rows, then
 * records each row's result through updateSyncStatus.
 */
package com.example.mydaba.data.repository

import com.example.mydaba.data.dao.IncomeDao
import com.example.mydaba.data.entity.Income
import kotlinx.coroutines.flow.Flow

class IncomeRepository(private val incomeDao: IncomeDao) {

    fun getAllIncomes(userId: String): Flow<List<Income>> = incomeDao.getAllIncomes(userId)

    suspend fun getIncomeById(id: String, userId: String): Income? = incomeDao.getIncomeById(id, userId)

    fun getIncomesByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Income>> {
        return incomeDao.getIncomesByDateRange(startTime, endTime, userId)
    }

    fun getIncomesByTrip(tripId: String, userId: String): Flow<List<Income>> = incomeDao.getIncomesByTrip(tripId, userId)

    suspend fun getTotalIncomeByDateRange(startTime: Long, endTime: Long, userId: String): Double {
        // A null sum from the DAO becomes 0.0, so callers always get a plain number.
        return incomeDao.getTotalIncomeByDateRange(startTime, endTime, userId) ?: 0.0
    }

    suspend fun insert(income: Income) {
        incomeDao.insert(income)
    }

    suspend fun update(income: Income) {
        incomeDao.update(income)
    }

    suspend fun delete(income: Income) {
        incomeDao.delete(income)
    }

    // Sync methods
    suspend fun getPendingSync(userId: String): List<Income> = incomeDao.getPendingSync(userId)

    /**
     * Runs getIncomeById, then update. If no row matches both the id and the userId, nothing is
     * written. If cloudId is left out, null overwrites any stored value.
     */
    suspend fun updateSyncStatus(id: String, isSynced: Boolean, cloudId: String? = null, userId: String) {
        val income = getIncomeById(id, userId)
        income?.let {
            update(it.copy(isSynced = isSynced, cloudId = cloudId))
        }
    }
}
