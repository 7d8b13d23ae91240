/*
 * Shows a full-width button in the caller's column that only opens the merge dialog, by setting
 * showMergeDialog to true. The syncing itself is done elsewhere. All four states are owned by the
 * caller, and this button only reads the three activity flags. The button is disabled while any
 * backup, restore or cloud sync is running.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.mydaba.ui.theme.Accent

/**
 * 备份、恢复区域的UI组件
 */
// 智能合并并同步按钮
@Composable
internal fun ColumnScope.BackupMergeButtonColumn(
    isBackingUp: MutableState<Boolean>,
    isRestoring: MutableState<Boolean>,
    isSyncingCloud: MutableState<Boolean>,
    showMergeDialog: MutableState<Boolean>
) {
    // Enabled only when all three flags are false, so a backup in progress (isBackingUp true)
    // greys out the button even if no sync is running.
    Button(
        onClick = { showMergeDialog.value = true },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        enabled = !isBackingUp.value && !isRestoring.value && !isSyncingCloud.value,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Accent,
            contentColor = Color.White
        )
    ) {
        // The label follows isSyncingCloud, so while a sync runs the user sees the in-progress
        // text on a disabled button.
        Text(
            text = if (isSyncingCloud.value) "同步中..." else "智能合并并同步",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}
