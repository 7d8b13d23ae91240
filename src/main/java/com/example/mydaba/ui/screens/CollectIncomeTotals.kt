/*
 * Pipes income lists from the view model into a collector that recomputes the income total and net
 * profit on each emission.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.viewmodel.IncomeViewModel

internal suspend fun collectIncomeTotals(
    incomeViewModel: IncomeViewModel,
    totalIncomeState: MutableState<Double>,
    totalExpenseState: MutableState<Double>,
    netProfitState: MutableState<Double>
) {
    // Net profit uses the expense total as last set, so it is correct once both collectors have
    // emitted.
    incomeViewModel.getAllIncomes().collect(
        IncomeTotalCollector(
            totalIncomeState = totalIncomeState,
            totalExpenseState = totalExpenseState,
            netProfitState = netProfitState
        )
    )
}
