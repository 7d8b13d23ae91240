/*
 * Shows the stored start date as row content: a date icon, an 8 dp gap, then the date text with no
 * label before it. It is a RowScope extension, so it can only be called inside a Row, and it only
 * reads the three states, so it recomposes when they change.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.textPrimary

@Suppress("ObjectLiteralToLambda")
internal class StartDateText(
    private val selectedYearState: MutableState<Int>,
    private val selectedMonthState: MutableState<Int>,
    private val selectedDayState: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.DateRange, contentDescription = null, tint = primary)
        Spacer(Modifier.width(8.dp))
        // Weight 1f lets the text take the width left after the icon and spacer; a month state of
        // 0 is shown as 1月.
        Text(
            // Calendar months are zero-based
            text = "${selectedYearState.value}年${selectedMonthState.value + 1}月${selectedDayState.value}日",
            modifier = Modifier.weight(1f),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
