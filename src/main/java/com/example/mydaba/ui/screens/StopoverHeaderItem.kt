/*
 * Draws the heading of the stopover section inside a lazy list item: a 20 dp gap, then a
 * full-width row with a title and an add button. The title shows how many stopovers the passed
 * TripWithDetails holds. The button writes to the same two MutableState holders that
 * SelectStopoverClick uses. SelectStopoverClick sets a current stopover, but this button clears it
 * before showing the dialog.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.ui.theme.Accent
import com.example.mydaba.ui.theme.TextPrimary

internal class StopoverHeaderItem(
    private val details: TripWithDetails,
    private val currentStopover: MutableState<Stopover?>,
    private val showStopoverDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        // SpaceBetween pushes the title and the button to opposite ends of the full-width row.
        // CenterVertically lines the text up with the 36 dp button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("途径地点 (${details.stopovers.size})", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
            // Clearing the current stopover means any stopover picked earlier is no longer set
            // when the dialog opens from this button.
            Button(
                onClick = {
                    currentStopover.value = null
                    showStopoverDialog.value = true
                },
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent
                ),
                shape = RoundedCornerShape(18.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
            ) {
                // The icon's contentDescription repeats the label, and accessibility services read
                // it for the icon.
                Icon(Icons.Default.Add, contentDescription = "添加地点")
                Spacer(modifier = Modifier.width(4.dp))
                Text("添加地点")
            }
        }
    }
}
