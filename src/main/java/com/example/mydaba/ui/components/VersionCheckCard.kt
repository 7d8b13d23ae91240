/*
 * A Compose card that shows a fixed current-version label and a button that starts an update check
 * through VersionCheckService, on a coroutine scope tied to this composition. Three remembered
 * state values drive the UI. isChecking disables the button and swaps its content for a spinner.
 * checkResult picks the status line under the button and feeds the dialog. showUpdateDialog opens
 * a dialog only after a check returns UpdateAvailable. Confirming the dialog hands the download
 * URL to onUpdateClick, and formatFileSize turns the optional byte count into B, KB or MB text.
 */
package com.example.mydaba.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mydaba.supabase.VersionCheckService
import com.example.mydaba.supabase.VersionCheckService.VersionCheckResult
import com.example.mydaba.ui.theme.error
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.success
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * 版本检查卡片
 * 检查和提示更新
 * 
 * @param modifier 外部修饰符
 * @param onUpdateClick 点击更新按钮的回调（传入下载链接）
 */
@Composable
fun VersionCheckCard(
    modifier: Modifier = Modifier,
    onUpdateClick: (String) -> Unit = {}
) {
    // The context is read here, during composition, because LocalContext.current cannot be read
    // inside the non-composable onClick lambda that later passes it to checkForUpdates.
    val context = LocalContext.current
    // This is true from the tap until the service returns. It disables the button, so a second
    // check cannot start while one is still running.
    var isChecking by remember { mutableStateOf(false) }
    // This is null before the first check and again at the start of each check, so the status line
    // disappears while checking. Otherwise it holds the last result. remember keeps it across
    // recompositions but not after the card leaves composition.
    var checkResult by remember { mutableStateOf<VersionCheckResult?>(null) }
    // This is set only when a check returns UpdateAvailable. The dialog buttons and
    // onDismissRequest clear it, and the dialog also needs checkResult to still be
    // UpdateAvailable.
    var showUpdateDialog by remember { mutableStateOf(false) }
    
    // This scope is bound to this composable, so a check still running when the card leaves
    // composition is cancelled along with it.
    val coroutineScope = rememberCoroutineScope()
    
    Card(
        modifier = modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 标题行
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 版本图标
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(primary.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.SystemUpdate,
                        contentDescription = "版本更新",
                        modifier = Modifier.size(20.dp),
                        tint = primary
                    )
                }
                
                Spacer(Modifier.width(12.dp))
                
                // weight(1f) lets the text column take whatever width is left in the row after the
                // 40dp icon and the 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "版本检查",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                    // The version shown is a literal string. It is not read from the installed
                    // package, so it does not follow the build's real version on its own.
                    Text(
                        "当前版本: v1.13 (13)",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )
                }
            }
            
            Spacer(Modifier.height(16.dp))
            
            // 检查更新按钮
            Button(
                onClick = {
                    isChecking = true
                    checkResult = null
                    
                    coroutineScope.launch {
                        // This suspends until the service returns. The three state writes below
                        // happen only afterwards, so the spinner stays visible for the whole call.
                        val result = VersionCheckService.checkForUpdates(context)
                        checkResult = result
                        isChecking = false
                        
                        // Only UpdateAvailable opens the dialog. NoUpdate and Error just show the
                        // one-line status below the button.
                        if (result is VersionCheckResult.UpdateAvailable) {
                            showUpdateDialog = true
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isChecking,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = Color.White
                )
            ) {
                // While a check runs the button is disabled. The text colour is passed explicitly
                // as White, so the label keeps that colour instead of the button's disabled
                // content colour.
                if (isChecking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("检查中...", color = Color.White)
                } else {
                    Icon(
                        Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("检查更新", color = Color.White)
                }
            }
            
            // 检查结果提示
            checkResult?.let { result ->
                Spacer(modifier = Modifier.height(12.dp))
                
                // The three named result types each get a status line. The else branch covers any
                // other VersionCheckResult subtype and renders nothing beneath the spacer.
                when (result) {
                    is VersionCheckResult.UpdateAvailable -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.SystemUpdate,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = success
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "发现新版本: v${result.versionInfo.versionName}",
                                style = MaterialTheme.typography.bodySmall,
                                color = success
                            )
                        }
                    }
                    is VersionCheckResult.NoUpdate -> {
                        Text(
                            "当前已是最新版本",
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary
                        )
                    }
                    is VersionCheckResult.Error -> {
                        Text(
                            "检查失败: ${result.message}",
                            style = MaterialTheme.typography.bodySmall,
                            color = error
                        )
                    }
                    else -> {}
                }
            }
        }
    }
    
    // 更新对话框
    if (showUpdateDialog && checkResult is VersionCheckResult.UpdateAvailable) {
        // checkResult is a delegated var, so Kotlin cannot smart-cast it after the check in the
        // if. The explicit cast is needed, and that check guarantees it succeeds.
        val versionInfo = (checkResult as VersionCheckResult.UpdateAvailable).versionInfo
        
        // When versionInfo.forceUpdate is true, onDismissRequest does nothing and the dismiss
        // button is disabled. In that case the confirm button is the only way to close the dialog.
        AlertDialog(
            // Back and outside taps close it only when the update is not forced.
            onDismissRequest = { if (!versionInfo.forceUpdate) showUpdateDialog = false },
            title = { Text("发现新版本") },
            text = {
                Column {
                    Text("版本: ${versionInfo.versionName} (${versionInfo.versionCode})")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "更新内容:",
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        versionInfo.updateLog,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        lineHeight = 20.sp
                    )
                    // The size line appears only when the service supplied fileSize. A null value
                    // leaves no gap, because the spacer sits inside the let.
                    versionInfo.fileSize?.let { fileSize ->
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            "文件大小: ${formatFileSize(fileSize)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary
                        )
                    }
                    // The red warning makes the forced state visible, since the dialog otherwise
                    // looks the same apart from the disabled dismiss button.
                    if (versionInfo.forceUpdate) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "⚠️ 此版本为强制更新",
                            style = MaterialTheme.typography.bodyMedium,
                            color = error
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showUpdateDialog = false
                        onUpdateClick(versionInfo.downloadUrl)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = primary)
                ) {
                    // Tapping clears showUpdateDialog before calling onUpdateClick with
                    // downloadUrl, so the dialog closes even for a forced update. checkResult is
                    // kept, so the "new version found" status line remains under the button.
                    Text("立即更新", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showUpdateDialog = false },
                    enabled = !versionInfo.forceUpdate
                ) {
                    // The label changes with forceUpdate as well, so a forced update shows a
                    // different caption on the disabled button instead of the "later" text.
                    Text(if (versionInfo.forceUpdate) "需更新" else "稍后更新")
                }
            }
        )
    }
}

/**
 * 格式化文件大小
 */
private fun formatFileSize(bytes: Long): String {
    // The branches are checked from the largest unit down, and the first threshold reached wins.
    // For example, 1536 gives 1536/1024 = "1.50 KB", 1048576 gives "1.00 MB", and 1023 gives "1023
    // B". Zero and negative values fall through to the plain byte form.
    return when {
        // String.format without a locale uses the device's default locale, so the decimal
        // separator in the result can differ between devices.
        bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> String.format("%.2f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
