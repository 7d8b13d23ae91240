/*
 * Draws one expense row of a lazy list and wires its edit and delete actions. The entry at the
 * given index goes to ExpenseItemCompact with two callbacks. Editing stores the expense in the
 * shared selection state and sets the dialog flag. Removing launches a coroutine that deletes the
 * expense through ExpenseViewModel and then writes freshly loaded trip details into the shared
 * trip state. All states and collaborators come in through the constructor, so every row built
 * from one instance shares the same dialog and trip state.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.TripViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExpenseItemContent(
    private val items: List<Any?>,
    private val currentExpenseState: MutableState<Expense?>,
    private val showExpenseDialogState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val expenseViewModel: ExpenseViewModel,
    private val tripViewModel: TripViewModel,
    private val tripId: String,
    private val tripWithDetailsState: MutableState<TripWithDetails?>
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // items holds mixed types, so this cast throws ClassCastException when the entry is not an
        // Expense, and get throws for an index outside the list; only expense positions may be
        // routed here.
        val expense = items.get(index) as Expense
        // The edit callback is kept across recompositions while the expense stays the same
        val onClick = remember(expense) {
            {
                editExpense(
                    expense,
                    currentExpenseState,
                    showExpenseDialogState
                )
            }
        }
        // Unlike onClick, the delete lambda is not remembered, so a new instance is built on every
        // recomposition.
        ExpenseItemCompact(
            expense,
            onClick,
            {
                removeExpense(
                    coroutineScope,
                    expense,
                    expenseViewModel,
                    tripViewModel,
                    tripId,
                    tripWithDetailsState
                )
            }
        )
    }

    companion object {
        private fun editExpense(
            expense: Expense,
            currentExpenseState: MutableState<Expense?>,
            showExpenseDialogState: MutableState<Boolean>
        ) {
            currentExpenseState.value = expense
            // Setting the expense first lets anything that reacts to the flag find the chosen
            // expense already selected.
            showExpenseDialogState.value = true
        }

        private fun removeExpense(
            coroutineScope: CoroutineScope,
            expense: Expense,
            expenseViewModel: ExpenseViewModel,
            tripViewModel: TripViewModel,
            tripId: String,
            tripWithDetailsState: MutableState<TripWithDetails?>
        ) {
            // The trip is reloaded only after the delete has finished, so the refreshed details
            // reflect the removal; if the scope is cancelled, both steps stop.
            coroutineScope.launch {
                expenseViewModel.delete(expense).join()
                tripWithDetailsState.value = tripViewModel.getTripWithDetails(tripId)
            }
        }
    }
}
