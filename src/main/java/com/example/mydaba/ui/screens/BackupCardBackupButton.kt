/*
 * Renders the full-width backup button inside a column and wires it to shared state. The click
 * action is built from the coroutine scope, context, backup info, backing-up flag and overwrite
 * mode. The enabled state reads the backing-up and restoring flags, so a change to either
 * recomposes the button. The label reads only the backing-up flag.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mydaba.ui.theme.Secondary
import com.example.mydaba.utils.BackupInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.BackupCardBackupButton(
    isBackingUp: MutableState<Boolean>,
    isRestoring: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    backupInfo: MutableState<BackupInfo?>,
    overwriteMode: MutableState<Boolean>
) {
    // The click handler is evaluated again on every composition of this function, with the current
    // state objects passed through, because it is not wrapped in remember.
    Button(
        onClick = BackupCardBackupClick(scope, context, backupInfo, isBackingUp, overwriteMode),
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        // Disabled while a backup or restore is running
        enabled = !isBackingUp.value && !isRestoring.value,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Secondary,
            contentColor = Color.White
        )
    ) {
        // Button content runs in a RowScope, which is why the label is a RowScope extension. Its
        // icon, gap and text lay out left to right.
        BackupCardBackupButtonLabel(isBackingUp)
    }
}
