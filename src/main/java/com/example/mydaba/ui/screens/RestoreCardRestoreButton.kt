package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mydaba.ui.theme.Primary

/**
 * Card content for the restore button. Unlike the backup button, it also takes isSyncingCloud and
 * uses it to disable itself.
 */
@Composable
internal fun ColumnScope.RestoreCardRestoreButton(
    isBackingUp: MutableState<Boolean>,
    isRestoring: MutableState<Boolean>,
    isSyncingCloud: MutableState<Boolean>,
    showRestoreConfirmDialog: MutableState<Boolean>
) {
    // The click handler is remembered across recompositions. It is built on first composition;
    // later runs reuse that instance, bound to the showRestoreConfirmDialog passed then.
    val onClick = remember { RestoreCardShowConfirmDialog(showRestoreConfirmDialog) }
    // A click only opens the confirmation dialog.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        // Disabled while a backup, restore or cloud merge is running
        enabled = !isBackingUp.value && !isRestoring.value && !isSyncingCloud.value,
        shape = RoundedCornerShape(12.dp),
        // Primary theme colour, which sets it apart from the backup button's secondary colour.
        // Content is white.
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            contentColor = Color.White
        )
    ) {
        RestoreCardRestoreButtonLabel(isRestoring)
    }
}
