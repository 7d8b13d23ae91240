/*
 * Draws the backup button's content: a 24dp leading indicator, an 8dp gap, then semibold status
 * text. The indicator and the text both read the same flag. One change to that flag therefore
 * swaps the spinner for the icon and the busy text for the idle text together, in the same
 * recomposition.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.BackupCardBackupButtonLabel(isBackingUp: MutableState<Boolean>) {
    // Spinner while a backup runs, save icon otherwise
    if (isBackingUp.value) {
        // White keeps the spinner visible against the button's coloured container, matching the
        // white content colour the button sets.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White
        )
    } else {
        // Left without a content description because the text beside it already labels the button.
        Icon(
            Icons.Default.Save,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
    // The 8dp gap sits after both branches, so the text lines up the same way with or without the
    // spinner.
    Spacer(modifier = Modifier.width(8.dp))
    // Shows the in-progress label while the flag is true and the idle action label otherwise.
    Text(
        text = if (isBackingUp.value) "备份中..." else "立即备份",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
}
