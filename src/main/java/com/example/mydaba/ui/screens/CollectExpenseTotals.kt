/*
 * Pipes expense lists from the view model into a collector that recomputes the expense total and
 * net profit on each emission.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.viewmodel.ExpenseViewModel

internal suspend fun collectExpenseTotals(
    expenseViewModel: ExpenseViewModel,
    totalExpenseState: MutableState<Double>,
    totalIncomeState: MutableState<Double>,
    netProfitState: MutableState<Double>
) {
    // Suspends while the flow stays active, so callers run it in its own coroutine.
    expenseViewModel.getAllExpenses().collect(
        ExpenseTotalCollector(
            totalExpenseState = totalExpenseState,
            totalIncomeState = totalIncomeState,
            netProfitState = netProfitState
        )
    )
}
