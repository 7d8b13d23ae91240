package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Income
import kotlinx.coroutines.flow.FlowCollector

// Updates the income total and the net profit whenever the income list changes.
internal class IncomeTotalCollector(
    private val totalIncomeState: MutableState<Double>,
    private val totalExpenseState: MutableState<Double>,
    private val netProfitState: MutableState<Double>
) : FlowCollector<List<Income>> {
    override suspend fun emit(value: List<Income>) {
        // An empty list gives a total of 0.0.
        totalIncomeState.value = value.sumOf { it.amount }
        // Uses whatever expense total the state currently holds, so net profit follows whichever
        // list changed last.
        netProfitState.value = totalIncomeState.value - totalExpenseState.value
    }
}
