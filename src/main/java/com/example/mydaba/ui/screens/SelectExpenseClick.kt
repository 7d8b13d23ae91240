/*
 * Click handler that makes one expense the current one and then shows the expense dialog, through
 * two shared MutableState holders.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import com.example.mydaba.data.entity.Expense

internal class SelectExpenseClick(
    private val expense: Expense,
    private val currentExpense: MutableState<Expense?>,
    private val showExpenseDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        currentExpense.value = expense
        showExpenseDialog.value = true
    }
}
