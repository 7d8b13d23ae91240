/*
 * Forwards single-record sync calls and per-user fetch calls to DataSyncService and returns its
 * results unchanged. Only syncAll adds logic: it syncs trips, incomes, expenses and then
 * stopovers, one record at a time in that order, and tallies each Boolean result into a
 * SyncResult.
 */
package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip

/**
 * 数据同步服务
 * 内部委托给 DataSyncService
 */
object SyncService {
    
    suspend fun syncTrip(trip: Trip): Boolean {
        return DataSyncService.syncTrip(trip)
    }
    
    suspend fun syncIncome(income: Income): Boolean {
        return DataSyncService.syncIncome(income)
    }
    
    suspend fun syncExpense(expense: Expense): Boolean {
        return DataSyncService.syncExpense(expense)
    }
    
    suspend fun syncStopover(stopover: Stopover): Boolean {
        return DataSyncService.syncStopover(stopover)
    }
    
    /**
     * Records sync one after another, not in parallel, and a false result does not stop later
     * records. For example, 3 trips with one failure plus 2 successful incomes gives SyncResult(4,
     * 1), and empty lists give (0, 0).
     */
    suspend fun syncAll(
        trips: List<Trip>,
        incomes: List<Income>,
        expenses: List<Expense>,
        stopovers: List<Stopover>
    ): SyncResult {
        var successCount = 0
        var failCount = 0
        
        // Each record adds to exactly one counter, so the two counts always sum to the combined
        // list sizes.
        trips.forEach { if (syncTrip(it)) successCount++ else failCount++ }
        incomes.forEach { if (syncIncome(it)) successCount++ else failCount++ }
        expenses.forEach { if (syncExpense(it)) successCount++ else failCount++ }
        stopovers.forEach { if (syncStopover(it)) successCount++ else failCount++ }
        
        return SyncResult(successCount, failCount)
    }
    
    // 以下方法委托给 DataSyncService
    suspend fun fetchTripsByUserId(userId: String) = DataSyncService.fetchTripsByUserId(userId)
    suspend fun fetchIncomesByUserId(userId: String) = DataSyncService.fetchIncomesByUserId(userId)
    suspend fun fetchExpensesByUserId(userId: String) = DataSyncService.fetchExpensesByUserId(userId)
    suspend fun fetchStopoversByUserId(userId: String) = DataSyncService.fetchStopoversByUserId(userId)
    /**
     * Return types are inferred from DataSyncService, so changing them there changes this API too.
     */
    suspend fun fetchAllDataByUserId(userId: String) = DataSyncService.fetchAllDataByUserId(userId)
}
