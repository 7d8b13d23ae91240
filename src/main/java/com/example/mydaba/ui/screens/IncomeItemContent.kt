/*
 * Draws one income row of a lazy list and connects its edit and delete callbacks. The entry at the
 * given index is shown through IncomeItemCompact. Editing puts the income into the shared
 * selection state and sets the dialog flag. Deleting runs in a coroutine on the supplied scope:
 * IncomeViewModel deletes the income, then the trip details for tripId are reloaded into the
 * shared trip state. The constructor supplies every state and collaborator, so all rows built from
 * one instance share them.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.viewmodel.IncomeViewModel
import com.example.mydaba.viewmodel.TripViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IncomeItemContent(
    private val items: List<Any?>,
    private val currentIncomeState: MutableState<Income?>,
    private val showIncomeDialogState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val incomeViewModel: IncomeViewModel,
    private val tripViewModel: TripViewModel,
    private val tripId: String,
    private val tripWithDetailsState: MutableState<TripWithDetails?>
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // The list mixes types; the cast throws ClassCastException if the entry here is not an
        // Income, and get throws for an out-of-range index, so callers must pass only income
        // positions.
        val income = items.get(index) as Income
        // The edit callback is kept across recompositions while the income stays the same
        val onClick = remember(income) {
            {
                editIncome(
                    income,
                    currentIncomeState,
                    showIncomeDialogState
                )
            }
        }
        // The delete callback is created anew on each recomposition, while onClick is remembered
        // per income.
        IncomeItemCompact(
            income,
            onClick,
            {
                removeIncome(
                    coroutineScope,
                    income,
                    incomeViewModel,
                    tripViewModel,
                    tripId,
                    tripWithDetailsState
                )
            }
        )
    }

    companion object {
        private fun editIncome(
            income: Income,
            currentIncomeState: MutableState<Income?>,
            showIncomeDialogState: MutableState<Boolean>
        ) {
            currentIncomeState.value = income
            // Storing the income before raising the flag means whatever reacts to the flag already
            // finds this income selected.
            showIncomeDialogState.value = true
        }

        private fun removeIncome(
            coroutineScope: CoroutineScope,
            income: Income,
            incomeViewModel: IncomeViewModel,
            tripViewModel: TripViewModel,
            tripId: String,
            tripWithDetailsState: MutableState<TripWithDetails?>
        ) {
            // The trip is reloaded only after the delete has finished, so the refreshed details
            // reflect the removal; if the scope is cancelled, both steps stop.
            coroutineScope.launch {
                incomeViewModel.delete(income).join()
                tripWithDetailsState.value = tripViewModel.getTripWithDetails(tripId)
            }
        }
    }
}
