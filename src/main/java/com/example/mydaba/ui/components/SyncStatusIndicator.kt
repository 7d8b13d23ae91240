/*
 * Shows the sync status held in SyncStateManager's shared flows, in two forms: a full-width card
 * or dialog indicator, and a 40 dp icon button. Both collect the same flows, so a new sync state
 * or pending count recomposes them. The full indicator picks one private card per state variant.
 * It gates the error dialog behind a local flag so the user can close it. The dialog, the success
 * card and the pending card call back into SyncStateManager or SyncQueueManager to retry, clear
 * the error, return to idle after three seconds, or process the queue. The compact form maps each
 * state to an icon, a tint and a description, and overlays a pending-count badge.
 */
package com.example.mydaba.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncStateManager

/**
 * 同步状态指示器组件
 * 显示当前同步状态，支持点击同步
 */
@Composable
fun SyncStatusIndicator(
    modifier: Modifier = Modifier,
    onSyncClick: () -> Unit = {},
    showDetailed: Boolean = false
) {
    // The context is captured here because the pending card's click handler runs outside
    // composition, where LocalContext cannot be read; it is later handed to
    // SyncQueueManager.processQueue.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState turns a SyncStateManager flow into Compose state, so a new emission on
    // any of these three flows recomposes this indicator.
    val syncState by SyncStateManager.syncState.collectAsState()
    val pendingCount by SyncStateManager.pendingSyncCount.collectAsState()
    // lastSyncTime is passed to IdleSyncCard so that a change to it recomposes that card, which
    // then reads the formatted time again.
    val lastSyncTime by SyncStateManager.lastSyncTime.collectAsState()
    
    // A remembered local flag lets the user close the error dialog even while the shared state
    // stays Error; it survives recomposition but is reset if this composable leaves the tree.
    var showRetryDialog by remember { mutableStateOf(false) }
    
    // 监听同步错误，显示重试对话框
    LaunchedEffect(syncState) {
        // The effect restarts on every new syncState value, so each new Error, such as a second
        // failure after a retry, reopens the dialog. The flag turns true only after this effect
        // runs, so the Error branch draws nothing on the first pass of a fresh Error.
        if (syncState is SyncStateManager.SyncState.Error) {
            showRetryDialog = true
        }
    }
    
    Column(modifier = modifier) {
        // 主指示器
        when (val state = syncState) {
            is SyncStateManager.SyncState.Idle -> {
                // Pending data wins over the detailed idle card. With 3 queued items the pending
                // card shows whatever showDetailed is. With 0 items and showDetailed false, the
                // Idle branch draws nothing.
                if (pendingCount > 0) {
                    // This card's click starts SyncQueueManager.processQueue directly with the
                    // captured context; the caller's onSyncClick is not used here.
                    PendingSyncCard(
                        pendingCount = pendingCount,
                        onSyncClick = { SyncQueueManager.processQueue(context) }
                    )
                } else if (showDetailed) {
                    // Only this idle card forwards taps to the caller's onSyncClick.
                    IdleSyncCard(
                        lastSyncTime = lastSyncTime,
                        onSyncClick = onSyncClick
                    )
                }
            }
            
            is SyncStateManager.SyncState.Syncing -> {
                // progress, total and message come straight from the Syncing state; SyncingCard
                // uses total to decide whether a progress bar can be drawn.
                SyncingCard(
                    progress = state.progress,
                    total = state.total,
                    message = state.message
                )
            }
            
            is SyncStateManager.SyncState.Success -> {
                // visible is fixed at true, so whether the success card appears is decided by this
                // when branch rather than by the wrapper's visible flag.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn() + slideInVertically(),
                    exit = fadeOut() + slideOutVertically()
                ) {
                    // The card itself schedules the move back to Idle, so Success lasts about
                    // three seconds unless SyncStateManager changes state first.
                    SuccessSyncCard(message = state.message)
                }
            }
            
            is SyncStateManager.SyncState.Error -> {
                // 出错时显示重试对话框
                if (showRetryDialog) {
                    // Retry and dismiss both lower the local flag before calling SyncStateManager.
                    // retryLastSync or clearError then decides the next state, and a later Error
                    // raises the flag again through the effect above.
                    ErrorSyncDialog(
                        message = state.message,
                        canRetry = state.canRetry,
                        onRetry = {
                            showRetryDialog = false
                            SyncStateManager.retryLastSync()
                        },
                        onDismiss = {
                            showRetryDialog = false
                            SyncStateManager.clearError()
                        }
                    )
                }
            }
        }
    }
}

/**
 * 待同步数据卡片
 */
@Composable
private fun PendingSyncCard(
    pendingCount: Int,
    onSyncClick: () -> Unit
) {
    // The whole card is the tap target. The shadow uses the same 12 dp rounded shape as the card,
    // so its outline follows the corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(12.dp))
            .clickable(onClick = onSyncClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = com.example.mydaba.ui.theme.warning.copy(alpha = 0.1f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = com.example.mydaba.ui.theme.warning
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the fixed icons and
            // spacer. This pushes the trailing arrow to the right edge and squeezes long text
            // instead of the arrow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "有待同步数据",
                    color = com.example.mydaba.ui.theme.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall
                )
                // The count goes straight into the string template; for example, pendingCount 5
                // renders as "5 条数据等待同步".
                Text(
                    text = "$pendingCount 条数据等待同步",
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                imageVector = Icons.Default.ArrowForward,
                contentDescription = "同步",
                modifier = Modifier.size(20.dp),
                tint = com.example.mydaba.ui.theme.warning
            )
        }
    }
}

/**
 * 空闲状态卡片（显示最后同步时间）
 */
@Composable
private fun IdleSyncCard(
    lastSyncTime: Long,
    onSyncClick: () -> Unit
) {
    // The shown text comes from SyncStateManager rather than the lastSyncTime parameter, and it is
    // read again on each recomposition of this card.
    val formattedLastSyncTime = SyncStateManager.getFormattedLastSyncTime()
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(12.dp))
            .clickable(onClick = onSyncClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = com.example.mydaba.ui.theme.surface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.CloudDone,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = com.example.mydaba.ui.theme.success
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "数据已同步",
                    color = com.example.mydaba.ui.theme.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = formattedLastSyncTime,
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The refresh icon carries no click handler of its own; a tap anywhere on the card,
            // icon included, goes to the card's clickable.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "刷新",
                modifier = Modifier.size(20.dp),
                tint = com.example.mydaba.ui.theme.primary
            )
        }
    }
}

/**
 * 同步中卡片
 */
@Composable
private fun SyncingCard(
    progress: Int,
    total: Int,
    message: String
) {
    // Unlike the pending and idle cards, this card has no click handler.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = com.example.mydaba.ui.theme.primary.copy(alpha = 0.1f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = com.example.mydaba.ui.theme.primary,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = "正在同步...",
                    color = com.example.mydaba.ui.theme.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            
            // The total > 0 check keeps the fraction below from dividing by zero. With a total of
            // 0, only the message or the generic fallback text is shown.
            if (total > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                // The fraction is passed as a lambda that the bar reads when it draws; for
                // example, progress 3 of total 12 gives 0.25, a quarter-filled bar.
                LinearProgressIndicator(
                    progress = { progress.toFloat() / total.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                    color = com.example.mydaba.ui.theme.primary,
                    trackColor = com.example.mydaba.ui.theme.primary.copy(alpha = 0.2f)
                )
                Spacer(modifier = Modifier.height(4.dp))
                // An empty message falls back to the counter, for example "3 / 12"; a non-empty
                // message replaces the counter entirely.
                Text(
                    text = message.ifEmpty { "$progress / $total" },
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Spacer(modifier = Modifier.height(8.dp))
                // Without a total, an empty message falls back to the generic in-progress text.
                Text(
                    text = message.ifEmpty { "正在同步数据..." },
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * 成功卡片
 */
@Composable
private fun SuccessSyncCard(message: String) {
    // 自动消失
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once each time this card enters composition. If the
        // card leaves before the 3000 ms delay ends, the coroutine is cancelled and notifyIdle is
        // not called.
        kotlinx.coroutines.delay(3000)
        // Moving the shared state to Idle makes the full indicator swap this card for the pending
        // or idle card. It also returns the compact icon to its idle mapping.
        SyncStateManager.notifyIdle()
    }
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = com.example.mydaba.ui.theme.success.copy(alpha = 0.1f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = com.example.mydaba.ui.theme.success
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The message is capped at one line with an ellipsis, so a long message does not make
            // the card taller.
            Text(
                text = message,
                color = com.example.mydaba.ui.theme.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * 同步错误对话框
 */
@Composable
private fun ErrorSyncDialog(
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest reuses onDismiss, so a back press or a tap outside the dialog clears the
    // error just like the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (canRetry) {
                // When canRetry is false the confirm slot stays empty, leaving only the cancel
                // button, which clears the error.
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = com.example.mydaba.ui.theme.primary
                    )
                ) {
                    Text("重试", color = Color.White)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = com.example.mydaba.ui.theme.textSecondary)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.CloudOff,
                contentDescription = null,
                tint = com.example.mydaba.ui.theme.error
            )
        },
        title = {
            Text("同步失败")
        },
        text = {
            Column {
                Text(
                    text = message,
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // This note is fixed text, shown for every error whatever its message or canRetry
                // value.
                Text(
                    text = "数据已保存到本地，将在网络恢复后自动同步。",
                    color = com.example.mydaba.ui.theme.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * 紧凑型同步状态图标
 */
@Composable
fun CompactSyncIndicator(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // These are the same SyncStateManager flows that SyncStatusIndicator reads, so both indicators
    // change together when shown on one screen.
    val syncState by SyncStateManager.syncState.collectAsState()
    val pendingCount by SyncStateManager.pendingSyncCount.collectAsState()
    
    // The when yields a Triple that is destructured into icon, tint and description. The else
    // branch covers Idle and any other state; for example, Idle with 4 pending gives the upload
    // icon in the warning tint.
    val (icon, tint, contentDescription) = when (syncState) {
        is SyncStateManager.SyncState.Syncing -> Triple(
            Icons.Default.CloudSync,
            com.example.mydaba.ui.theme.primary,
            "正在同步"
        )
        is SyncStateManager.SyncState.Error -> Triple(
            Icons.Default.CloudOff,
            com.example.mydaba.ui.theme.error,
            "同步失败"
        )
        is SyncStateManager.SyncState.Success -> Triple(
            Icons.Default.CloudDone,
            com.example.mydaba.ui.theme.success,
            "同步成功"
        )
        else -> {
            // Inside the fallback, only the pending count chooses between the upload icon and the
            // plain cloud.
            if (pendingCount > 0) {
                Triple(
                    Icons.Default.CloudUpload,
                    com.example.mydaba.ui.theme.warning,
                    "有待同步数据"
                )
            } else {
                Triple(
                    Icons.Default.Cloud,
                    com.example.mydaba.ui.theme.textSecondary,
                    "数据已同步"
                )
            }
        }
    }
    
    // A 20 dp corner radius on a 40 dp box makes a circle. The background is the state tint at 10%
    // alpha, so it follows the state mapping above. Only the background takes the circle, so the
    // corner badge is not clipped.
    Box(
        modifier = modifier
            .size(40.dp)
            .background(tint.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A 24 dp icon centred in the 40 dp box leaves 8 dp on each side.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = tint
        )
        
        // 待同步数量徽章
        if (pendingCount > 0 && syncState !is SyncStateManager.SyncState.Syncing) {
            // The badge also appears over the Error and Success icons; it is hidden only while
            // syncing or when nothing is pending. It sits at the top-end corner, shifted 2 dp
            // right and 2 dp up, and 8 dp corners on a 16 dp box make it round.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp)
                    .size(16.dp)
                    .background(
                        color = com.example.mydaba.ui.theme.error,
                        shape = RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 99 collapse to "99+" to fit the 16 dp badge; for example, 150 shows
                // "99+" and 42 shows "42".
                Text(
                    text = if (pendingCount > 99) "99+" else pendingCount.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
