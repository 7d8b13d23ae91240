/*
 * Shows a screen that loads every trip with its details from TripViewModel and then renders one of
 * three states: a spinner, an empty-state message, or an export card followed by a list of trips.
 * A LaunchedEffect collects the view model's flow into remembered state. The isLoading,
 * tripsWithDetails and showExportDialog values decide which branch is drawn on each recomposition.
 * Pressing the export button only sets showExportDialog, which mounts ExportDialog with the
 * current list. Dismissing the dialog clears that flag again, and a successful export also shows
 * the returned message as a toast before closing it.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.ui.components.ExportDialog
import com.example.mydaba.viewmodel.TripViewModel

/**
 * The opt-in is required because the Material3 TopAppBar used below is marked experimental.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ExportScreen(
    navController: NavController,
    tripViewModel: TripViewModel = viewModel()
) {
    // The context is read here during composition because a composition local cannot be read
    // inside the coroutine or the click lambdas. Both the load-error toast and the export-success
    // toast use it.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Held with remember, so the list survives recomposition but is rebuilt empty whenever the
    // screen leaves and re-enters composition.
    val tripsWithDetails = remember { mutableStateOf<List<com.example.mydaba.data.entity.TripWithDetails>>(emptyList()) }
    val showExportDialog = remember { mutableStateOf(false) }
    // Starts as true so the first frame shows the spinner rather than the empty-state text, which
    // would otherwise flash while the list is still empty before the first emission.
    val isLoading = remember { mutableStateOf(true) }

    // With Unit as the key, the effect starts once when the screen enters composition. It is
    // cancelled when the screen leaves, and that cancellation also stops the collect below.
    LaunchedEffect(Unit) {
        try {
            isLoading.value = true
            // collect suspends for as long as the flow keeps emitting. Every emission replaces the
            // whole list, so later database changes appear without reloading. If the flow never
            // emits, the spinner stays up.
            tripViewModel.getAllTripsWithDetails().collect { data ->
                tripsWithDetails.value = data
                // Any first emission ends loading, even an empty list; an empty list leads to the
                // empty-state branch rather than the spinner.
                isLoading.value = false
            }
        } catch (e: Exception) {
            // Leaving the screen cancels the coroutine, and collect then throws a
            // CancellationException. Kotlin's coroutine CancellationException is an alias of this
            // Java type on the JVM, so that case is filtered out and gives no error toast.
            if (e !is java.util.concurrent.CancellationException) {
                // The toast says loading failed and appends the exception message. Clearing
                // isLoading afterwards switches to the empty-state view instead of leaving the
                // spinner spinning forever.
                android.widget.Toast.makeText(context, "加载数据失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                isLoading.value = false
            }
        }
    }

    // The top bar's back arrow calls navigateUp, so the screen returns to whichever destination
    // opened it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "导出") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // The content description lets screen readers announce the arrow as a back
                        // action.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = com.example.mydaba.ui.theme.surface,
                    navigationIconContentColor = com.example.mydaba.ui.theme.textPrimary,
                    titleContentColor = com.example.mydaba.ui.theme.textPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(com.example.mydaba.ui.theme.background)
                .padding(paddingValues)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The order of the checks matters: loading is tested first, so the initially empty
            // list is not shown as "no data" while the first load is still running.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = com.example.mydaba.ui.theme.primary)
                }
            } else if (tripsWithDetails.value.isEmpty()) {
                // This view appears either when the flow emits an empty list or after a load
                // error, since both leave the list empty with loading cleared.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.Inbox,
                            contentDescription = "暂无数据",
                            modifier = Modifier.size(64.dp),
                            tint = com.example.mydaba.ui.theme.textQuaternary
                        )
                        // The spacing separates the 64 dp inbox icon from the message below it.
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "暂无数据可导出",
                            color = com.example.mydaba.ui.theme.textSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                // 导出按钮
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(6.dp, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = com.example.mydaba.ui.theme.surface,
                    ),
                ) {
                    // The card's content is centred, so the icon, title, description and button
                    // form a single column.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 图标
                        Icon(
                            imageVector = Icons.Default.FileDownload,
                            contentDescription = "导出",
                            modifier = Modifier.size(64.dp),
                            tint = com.example.mydaba.ui.theme.primary
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // 标题
                        Text(
                            text = "导出所有行程数据",
                            style = MaterialTheme.typography.titleLarge,
                            color = com.example.mydaba.ui.theme.textPrimary
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // 说明
                        Text(
                            text = "将所有行程数据导出为 Excel 格式，\n方便在电脑上查看和整理",
                            style = MaterialTheme.typography.bodyMedium,
                            color = com.example.mydaba.ui.theme.textSecondary,
                            lineHeight = 20.sp
                        )

                        // The button below only sets showExportDialog to true; the dialog itself
                        // is composed at the end of the outer Column, so it appears regardless of
                        // scroll position.
                        Spacer(modifier = Modifier.height(24.dp))

                        // 导出按钮
                        Button(
                            onClick = { showExportDialog.value = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = com.example.mydaba.ui.theme.primary
                            ),
                            elevation = ButtonDefaults.buttonElevation(
                                defaultElevation = 4.dp,
                                pressedElevation = 8.dp
                            )
                        ) {
                            // The description is null because the "导出 Excel" label next to it
                            // already names the action for accessibility.
                            Icon(
                                imageVector = Icons.Default.FileDownload,
                                contentDescription = null
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "导出 Excel", style = MaterialTheme.typography.labelLarge)
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // 使用说明
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = com.example.mydaba.ui.theme.borderLight
                            ),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // This box of instructions tells the user that a save location is
                            // chosen during export; the dialog handles that step.
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    text = "使用说明：",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = com.example.mydaba.ui.theme.textPrimary
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "1. 点击「导出 Excel」按钮\n2. 选择保存位置（可选云盘、本地文件夹等）\n3. 导出后可在电脑上打开查看",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = com.example.mydaba.ui.theme.textSecondary,
                                    lineHeight = 16.sp
                                )
                            }
                        }
                    }
                }

                // The trip list follows the card in the same Column, so it only gets the height
                // that remains below the card.
                Spacer(modifier = Modifier.height(24.dp))

                // 行程列表
                Text(
                    text = "行程列表",
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(16.dp))

                // As a non-weighted child of the Column, the LazyColumn is measured with the
                // leftover height and scrolls inside it. The card above it stays fixed.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // No key is passed, so items are identified by position. A new emission that
                    // reorders trips therefore rebinds cards by index.
                    items(tripsWithDetails.value) { tripDetail ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .shadow(2.dp, RoundedCornerShape(12.dp)),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = com.example.mydaba.ui.theme.surface
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp)
                            ) {
                                // Each card's title is the trip's departure and destination joined
                                // by an arrow.
                                Text(
                                    text = "${tripDetail.trip.departure} → ${tripDetail.trip.destination}",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = com.example.mydaba.ui.theme.textPrimary
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The count is the size of the expense list, while the amount
                                // comes from totalExpense and is formatted to two decimals. For
                                // example, 3 expenses totalling 12.5 show as "3笔消费 · ¥12.50".
                                // String.format uses the default locale, so the decimal separator
                                // can differ by device.
                                Text(
                                    text = "${tripDetail.expenses.size}笔消费 · ¥${String.format("%.2f", tripDetail.totalExpense)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = com.example.mydaba.ui.theme.textSecondary
                                )
                            }
                        }
                    }
                }
            }

            // 导出对话框
            if (showExportDialog.value) {
                // The list is read from state, so if the flow emits while the dialog is open, the
                // dialog recomposes with the new data. On success, the toast is shown first and
                // then the flag is cleared, which removes the dialog from composition.
                ExportDialog(
                    tripsWithDetails.value,
                    onDismiss = { showExportDialog.value = false },
                    onExportSuccess = { message ->
                        android.widget.Toast.makeText(
                            context,
                            message,
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        showExportDialog.value = false
                    }
                )
            }
        }
    }
}
