/*
 * Draws a full-width add button whose press clears the selected expense and sets the dialog flag,
 * both held in MutableState objects passed in by the caller. Its only effect is writing those two
 * states; anything that reads them reacts on its next recomposition.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.ui.theme.Expense as ExpenseColor

internal class AddExpenseItem(
    private val currentExpenseState: MutableState<Expense?>,
    private val showExpenseDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The click lambda is remembered without keys, so one instance is reused across
        // recompositions and keeps writing to the states it captured first.
        Button(
            onClick = remember {
                {
                    // Opens the expense dialog for a new, empty expense
                    currentExpenseState.value = null
                    // Clearing the selection before raising the flag means any reader reacting to
                    // the flag already sees null as the current expense.
                    showExpenseDialogState.value = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ExpenseColor),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
        ) {
            Text("Add Expense")
        }
    }
}
