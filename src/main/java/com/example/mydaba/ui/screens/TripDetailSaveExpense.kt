/*
 * Saves an expense from the trip detail dialog, first pushing the trip to SyncService if it is not
 * yet synced, then closing the dialog and reloading the trip details; it suspends, so it must run
 * in a coroutine.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.TripViewModel

internal suspend fun saveTripExpense(
    tripViewModel: TripViewModel,
    tripId: String,
    expenseViewModel: ExpenseViewModel,
    expense: Expense,
    currentExpense: MutableState<Expense?>,
    showExpenseDialog: MutableState<Boolean>,
    tripWithDetails: MutableState<TripWithDetails?>
) {
    val tripDetails = tripViewModel.getTripWithDetails(tripId)
    // Only an existing, unsynced trip is sent, stamped with the current user id, a fresh time and
    // isSynced true.
    if (tripDetails != null && !tripDetails.trip.isSynced) {
        val tripToSync = tripDetails.trip.copy(
            userId = UserManager.getUserId(),
            updatedAt = System.currentTimeMillis(),
            isSynced = true
        )
        SyncService.syncTrip(tripToSync)
    }
    // A null current expense means the dialog was opened to add; join lets the final reload see
    // the write.
    if (currentExpense.value == null) {
        expenseViewModel.insert(expense).join()
    } else {
        expenseViewModel.update(expense).join()
    }
    showExpenseDialog.value = false
    tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
}
