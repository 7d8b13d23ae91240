/*
 * Builds the backup page. One screen-level set of Compose state (running flags, the overwrite
 * switch, the loaded backup summary, dialog visibility and the chosen merge rule) goes to the
 * button and action objects. Those objects read and write it from coroutines in a single Main
 * scope. Buttons disable themselves while a conflicting flag is set. The restore and merge dialogs
 * are drawn after the Scaffold, appear when their flags are true, and start their work from their
 * confirm actions.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.mydaba.ui.theme.Primary
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.utils.BackupInfo
import com.example.mydaba.utils.BackupUtil
import com.example.mydaba.utils.DataMergeUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据备份页：本地备份、从本地备份恢复、从云端合并、手动上传到云端。
 * The state holders live here and are handed to the card parts, so every button sees the others'
 * running flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(navController: NavController) {
    val context = LocalContext.current
    // The card actions show toasts and write state after their IO work, so they resume on the
    // main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Each running flag is read by the enabled checks of several cards, so setting one on blocks
    // the conflicting buttons.
    val isBackingUp = remember { mutableStateOf(false) }
    val isRestoring = remember { mutableStateOf(false) }
    val isSyncingCloud = remember { mutableStateOf(false) }
    val isUploadingToCloud = remember { mutableStateOf(false) }
    val overwriteMode = remember { mutableStateOf(false) }
    // Null until the first load ends, so the card first shows the no-backup text.
    val backupInfo = remember { mutableStateOf<BackupInfo?>(null) }
    val showRestoreConfirmDialog = remember { mutableStateOf(false) }
    val showMergeDialog = remember { mutableStateOf(false) }
    // Remembered at screen level, so reopening the merge dialog shows the last choice. It stays
    // REMOTE_WINS until the user picks.
    val selectedResolution = remember { mutableStateOf(DataMergeUtil.Resolution.REMOTE_WINS) }

    // Loaded on entry and again when a restore starts or ends, since a restore first backs up the
    // current data. The backup button refreshes it itself.
    LaunchedEffect(isRestoring.value) {
        // Runs on IO. If the key changes while a load is running, that run is cancelled and a new
        // one starts.
        backupInfo.value = withContext(Dispatchers.IO) { BackupUtil.getBackupInfo(context) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "数据备份") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface,
                    navigationIconContentColor = textPrimary,
                    titleContentColor = textPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 本地备份
            BackupSectionCard(title = "本地备份", description = "将当前账号的行程、收入、支出和途径点保存到本机") {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "覆盖模式",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                            color = textPrimary
                        )
                        // Locked while a backup runs, since isBackingUp turns on before the backup
                        // coroutine reads this mode.
                        Switch(
                            checked = overwriteMode.value,
                            onCheckedChange = { overwriteMode.value = it },
                            enabled = !isBackingUp.value
                        )
                    }
                    Text(
                        text = if (overwriteMode.value) "只保留一个备份文件，每次覆盖" else "每次新建备份文件，保留最近10个",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // A non-null latestBackupInfo means backupInfo is loaded, so the ?: 0L below
                    // only satisfies the nullable read.
                    val latest = backupInfo.value?.latestBackupInfo
                    if (latest == null) {
                        Text(text = "暂无备份", style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                    } else {
                        Text(
                            text = "备份数量: ${backupInfo.value?.totalBackups} 个，共 ${BackupUtil.formatBackupSize(backupInfo.value?.totalSizeBytes ?: 0L)}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                        Text(
                            text = "最近备份: ${BackupUtil.formatBackupTime(latest.lastModified)}（${BackupUtil.formatBackupSize(latest.sizeBytes)}）",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    }
                }
                // Gets the same state objects as the other cards, so its running flag also
                // disables the merge button below.
                BackupCardBackupButton(isBackingUp, isRestoring, scope, context, backupInfo, overwriteMode)
            }

            // 从本地备份恢复
            BackupSectionCard(title = "恢复数据", description = "用最近一次本地备份替换当前数据，替换前会先备份当前数据") {
                // It gets no scope or context, so the restore itself starts from the confirm
                // dialog further down.
                RestoreCardRestoreButton(isBackingUp, isRestoring, isSyncingCloud, showRestoreConfirmDialog)
            }

            // 云端
            BackupSectionCard(title = "云端同步", description = "从云端拉取数据与本地合并，或把未同步的数据上传到云端") {
                // remember keeps one instance across recompositions, unlike the dialog actions
                // below, which are built anew each time.
                val showMerge = remember { MergeCardShowMergeDialog(showMergeDialog) }
                // Disabled while a backup, a restore or a cloud merge runs; the upload flag is not
                // part of this check.
                Button(
                    onClick = showMerge,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    enabled = !isBackingUp.value && !isRestoring.value && !isSyncingCloud.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Primary,
                        contentColor = Color.White
                    )
                ) {
                    MergeCardMergeButtonLabel(isSyncingCloud)
                }
                BackupMergeButtonColumn(isBackingUp, isRestoring, isSyncingCloud, showMergeDialog)
                // The upload part also gets the scope and context, so it starts its own work
                // rather than going through a dialog.
                BackupUploadButtonColumn(isBackingUp, isRestoring, isSyncingCloud, isUploadingToCloud, scope, context)
            }
        }
    }

    // Drawn after the Scaffold, so the dialog appears above the page. Dismissing and cancelling
    // use the same action type.
    if (showRestoreConfirmDialog.value) {
        // The confirm action sets isRestoring, and each change of that flag reloads the summary
        // through the LaunchedEffect above.
        AlertDialog(
            onDismissRequest = DismissRestoreDialogAction(showRestoreConfirmDialog),
            title = { Text("确认恢复") },
            text = { Text("当前数据将被最近一次备份替换（替换前会自动备份当前数据），确定继续吗？") },
            confirmButton = {
                TextButton(onClick = RestoreConfirmAction(scope, showRestoreConfirmDialog, context, isRestoring)) {
                    Text("恢复")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissRestoreDialogAction(showRestoreConfirmDialog)) { Text("取消") }
            }
        )
    }

    if (showMergeDialog.value) {
        // The confirm action gets the state holding the chosen rule, and isSyncingCloud, which
        // disables the merge and restore buttons while the merge runs.
        AlertDialog(
            onDismissRequest = DismissMergeDialogAction(showMergeDialog),
            title = { Text("合并云端数据") },
            text = {
                Column {
                    Text("本地和云端都修改过的记录：")
                    // The row and its radio button set the same choice.
                    listOf(
                        Triple("本地优先", DataMergeUtil.Resolution.LOCAL_WINS, SelectLocalWinsAction(selectedResolution)),
                        Triple("云端优先", DataMergeUtil.Resolution.REMOTE_WINS, SelectRemoteWinsAction(selectedResolution))
                    ).forEach { (label, resolution, select) ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = select),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selected when the remembered rule equals this row's value, so
                            // exactly one of the two options is marked.
                            RadioButton(selected = selectedResolution.value == resolution, onClick = select)
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = MergeConfirmAction(scope, showMergeDialog, context, isSyncingCloud, selectedResolution)) {
                    Text("开始合并")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissMergeDialogAction(showMergeDialog)) { Text("取消") }
            }
        )
    }
}

// 带标题和说明的卡片，按钮部件放在说明下方
@Composable
private fun BackupSectionCard(
    title: String,
    description: String,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit
) {
    // A Card lays out its children in a column, so the title, the description and the given
    // content stack vertically.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = textPrimary
        )
        Text(
            text = description,
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary
        )
        // Called in the Card's ColumnScope, which lets the content use modifiers such as weight
        // and alignment.
        content()
    }
}
