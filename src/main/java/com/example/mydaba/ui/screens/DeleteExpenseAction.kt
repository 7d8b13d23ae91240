package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.TripViewModel

internal class DeleteExpenseAction(
    private val expenseViewModel: ExpenseViewModel,
    private val expense: Expense,
    private val tripViewModel: TripViewModel,
    private val tripId: String,
    private val tripWithDetails: MutableState<TripWithDetails?>,
) {

    /**
     * Suspends, so callers must run it in a coroutine. The trip is read again only after the
     * delete has finished, so the shown details can pick up the removal.
     */
    suspend operator fun invoke() {
        expenseViewModel.delete(expense).join()
        tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
    }
}
