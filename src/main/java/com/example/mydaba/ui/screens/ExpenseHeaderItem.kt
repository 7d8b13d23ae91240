/*
 * Draws the heading of the expense section inside a lazy list item: a 20 dp gap, then a title with
 * the number of expenses in the trip.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.ui.theme.TextPrimary

internal class ExpenseHeaderItem(
    private val details: TripWithDetails,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        // The count is read from details on each composition, so it follows whichever
        // TripWithDetails the caller passes in.
        Text("支出明细 (${details.expenses.size})", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
    }
}
