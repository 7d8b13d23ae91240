/*
 * Fills a LazyListScope with the trip detail rows in a fixed order: income rows, an add-income
 * button, the stopover header and rows, the expense header and rows, then the add-expense item.
 * Edit callbacks put the tapped entity into the shared "current" MutableState and raise the
 * matching dialog flag, and the save functions use that state to choose between insert and update.
 * Deletes run on the passed scope and then reload tripWithDetails. The rows come from the details
 * snapshot given at construction.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.IncomeViewModel
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lambda that populates the main [LazyListScope] for [TripDetailScreen] with the income,
 * stopover and expense sections.
 */
internal class TripDetailLazyListContent(
    private val details: TripWithDetails,
    private val currentIncome: MutableState<Income?>,
    private val showIncomeDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val incomeViewModel: IncomeViewModel,
    private val tripViewModel: TripViewModel,
    private val tripId: String,
    private val tripWithDetails: MutableState<TripWithDetails?>,
    private val currentStopover: MutableState<Stopover?>,
    private val showStopoverDialog: MutableState<Boolean>,
    private val stopoverViewModel: StopoverViewModel,
    private val currentExpense: MutableState<Expense?>,
    private val showExpenseDialog: MutableState<Boolean>,
    private val expenseViewModel: ExpenseViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // One row per income in details.incomes; the edit lambda is remembered per income so it
        // keeps the same instance until that income changes.
        lazyColumn.items(details.incomes) { income ->
            val onEdit = remember(income) {
                {
                    // Setting the current income before opening the dialog marks an edit;
                    // saveTripIncome then updates instead of inserting.
                    currentIncome.value = income
                    showIncomeDialog.value = true
                }
            }
            IncomeItemCompact(income, onEdit) {
                scope.launch {
                    // join waits for the delete to finish, so the reload below no longer contains
                    // the removed income.
                    incomeViewModel.delete(income).join()
                    tripWithDetails.value = tripViewModel.getTripWithDetails(tripId)
                }
            }
        }

        lazyColumn.item {
            // Clearing the current income makes the dialog a new entry, which saveTripIncome
            // inserts.
            AddIncomeButton(onClick = {
                currentIncome.value = null
                showIncomeDialog.value = true
            })
        }

        lazyColumn.item {
            StopoverHeaderItem(details, currentStopover, showStopoverDialog)(this)
        }

        lazyColumn.items(details.stopovers) { stopover ->
            // Edit callback is remembered per stopover; the delete callback is rebuilt on each composition.
            val onEdit = remember(stopover) {
                {
                    currentStopover.value = stopover
                    showStopoverDialog.value = true
                }
            }
            // The stopover delete callback is a ConfirmStopoverDelete built with the same scope,
            // view models and tripWithDetails state.
            StopoverItemCompact(stopover, onEdit,
                ConfirmStopoverDelete(scope, stopoverViewModel, stopover, tripViewModel, tripId, tripWithDetails))
        }

        lazyColumn.item {
            ExpenseHeaderItem(details)(this)
        }

        lazyColumn.items(details.expenses) { expense ->
            val onEdit = remember(expense) {
                {
                    currentExpense.value = expense
                    showExpenseDialog.value = true
                }
            }
            ExpenseItemCompact(expense, onEdit) {
                // The expense delete action is built and invoked inside the launched coroutine, so
                // its suspending work runs off the click handler.
                scope.launch { DeleteExpenseAction(expenseViewModel, expense, tripViewModel, tripId, tripWithDetails)() }
            }
        }

        lazyColumn.item {
            // The add-expense item is last and gets the current-expense and dialog states to open
            // the dialog.
            AddExpenseItem(currentExpense, showExpenseDialog)(this)
        }
    }
}
