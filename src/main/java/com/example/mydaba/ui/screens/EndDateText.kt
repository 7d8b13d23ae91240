/*
 * Shows the stored end date as row content: a date icon, an 8 dp gap, then the date text after a
 * fixed label. It is a RowScope extension, so it can only be called inside a Row, and it only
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
internal class EndDateText(
    private val endYearState: MutableState<Int>,
    private val endMonthState: MutableState<Int>,
    private val endDayState: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.DateRange, contentDescription = null, tint = primary)
        Spacer(Modifier.width(8.dp))
        // Weight 1f lets the text take the width left after the icon and spacer; a month state of
        // 11 is shown as 12月.
        Text(
            // Calendar months are zero-based
            text = "到达: ${endYearState.value}年${endMonthState.value + 1}月${endDayState.value}日",
            modifier = Modifier.weight(1f),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
