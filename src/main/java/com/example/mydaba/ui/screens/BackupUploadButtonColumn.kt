/*
 * Shows a full-width button that uploads pending local data to the cloud through
 * AutoSyncManager.syncPendingData, in a coroutine started on the caller's scope. A toast reports
 * whether the upload succeeded or failed. The button owns isUploadingToCloud: it sets the flag
 * true before the call and false after it. While the flag is true the button is disabled, the icon
 * becomes a spinner and the label changes. The other three flags are only read, so the button also
 * stays disabled while a backup, restore or sync started elsewhere is running.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

import com.example.mydaba.supabase.AutoSyncManager
import com.example.mydaba.ui.theme.Primary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 备份、恢复区域的UI组件
 */
// 手动备份到云端按钮
@Composable
internal fun ColumnScope.BackupUploadButtonColumn(
    isBackingUp: MutableState<Boolean>,
    isRestoring: MutableState<Boolean>,
    isSyncingCloud: MutableState<Boolean>,
    isUploadingToCloud: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context
) {
    Button(
        onClick = {
            scope.launch {
                // The flag is set before the suspending call, so the next recomposition disables
                // the button and shows progress for the whole upload.
                isUploadingToCloud.value = true  // 立即更新状态
                try {
                    // If this call throws an Exception, the success toast is skipped and control
                    // goes to the catch branch.
                    AutoSyncManager.syncPendingData(context)
                    Toast.makeText(
                        context,
                        "备份到云端成功！",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    // The long duration gives the user time to read the error message.
                    Toast.makeText(
                        context,
                        "备份到云端失败: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // The flag is cleared after both the success and the caught-failure paths, which
                // re-enables the button if the other three flags are false.
                isUploadingToCloud.value = false
            }
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        enabled = !isBackingUp.value && !isRestoring.value && !isSyncingCloud.value && !isUploadingToCloud.value,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            contentColor = Color.White
        )
    ) {
        if (isUploadingToCloud.value) {
            // The spinner is 24dp, the same size as the icon it replaces, so the button content
            // keeps the same width.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White
            )
        } else {
            Icon(
                Icons.Default.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = if (isUploadingToCloud.value) "上传中..." else "手动备份到云端",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}
