package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Expense
import kotlinx.coroutines.flow.FlowCollector

// Updates the expense total and the net profit whenever the expense list changes.
internal class ExpenseTotalCollector(
    private val totalExpenseState: MutableState<Double>,
    private val totalIncomeState: MutableState<Double>,
    private val netProfitState: MutableState<Double>
) : FlowCollector<List<Expense>> {
    /**
     * An empty list gives a total of 0.0.
     */
    override suspend fun emit(value: List<Expense>) {
        totalExpenseState.value = value.sumOf { it.amount }
        // Uses whatever income total the state currently holds, so net profit follows whichever
        // list changed last.
        netProfitState.value = totalIncomeState.value - totalExpenseState.value
    }
}
