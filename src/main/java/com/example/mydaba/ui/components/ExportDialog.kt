/*
 * Shows a modal export dialog where the user picks a scope (all trips or one trip), a detail level
 * for the all-trips case and a file format, then writes the file through ExportUtils. ExportDialog
 * keeps these choices and a busy flag as remembered Compose state. The export button launches a
 * coroutine in the dialog's scope that passes the choices to exportData. exportData maps each
 * combination to one ExportUtils call. It then reports the file's absolute path to
 * onExportSuccess, or shows a toast with the exception message, on the main dispatcher, and the
 * busy flag keeps the button disabled until that coroutine finishes.
 */
package com.example.mydaba.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.utils.ExportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * tripsWithDetails feeds the all-trips export and the count in the summary. details is the single
 * trip used only by the trip export and may be null; with that scope chosen, pressing export then
 * only shows a toast. onDismiss is called by the cancel button and by dismissing the dialog. A
 * successful export does not call it and only triggers onExportSuccess with the file path.
 */
@Composable
fun ExportDialog(
    tripsWithDetails: List<TripWithDetails>,
    details: TripWithDetails? = null,
    onDismiss: () -> Unit,
    onExportSuccess: (String) -> Unit
) {
    // Captured here because the click handler and the coroutine run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Each choice survives recomposition, but starts again from all data, CSV and complete
    // whenever the dialog enters composition anew.
    var exportType by remember { mutableStateOf(ExportType.ALL_DATA) }
    var exportFormat by remember { mutableStateOf(ExportFormat.CSV) }
    var detailLevel by remember { mutableStateOf(DetailLevel.COMPLETE) }
    // True from the export click until its coroutine finishes; it disables the export button and
    // switches its label to the progress text.
    var isExporting by remember { mutableStateOf(false) }
    // This scope is cancelled when the dialog leaves composition, which also cancels an export
    // still running in it.
    val scope = rememberCoroutineScope()

    // With the platform width turned off, the card's fillMaxWidth spans the window minus the
    // card's own padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The two padding calls add up, giving 16dp on the sides and top and 32dp at the bottom.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .padding(bottom = 16.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp)
            ) {
                // 标题
                Text(
                    text = "导出数据",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF2196F3)
                )
                
                Spacer(modifier = Modifier.height(20.dp))
                
                // 导出范围选择
                Text(
                    text = "导出范围",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.Gray
                )
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // One row per enum value. The when below has no else, so ExportType has exactly
                // these two values, and a new value needs a label here and in the summary.
                ExportType.values().forEach { type ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable { exportType = type }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The whole row and the radio button set the same state, so tapping the
                        // label also selects the option.
                        RadioButton(
                            selected = exportType == type,
                            onClick = { exportType = type },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Color(0xFF2196F3)
                            )
                        )
                        Text(
                            text = when (type) {
                                ExportType.ALL_DATA -> "导出所有数据"
                                ExportType.TRIP_DATA -> "导出行程数据"
                            },
                            fontSize = 16.sp
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(20.dp))
                
                // 数据详细程度选择（仅在导出所有数据时显示）
                if (exportType == ExportType.ALL_DATA) {
                    Text(
                        text = "数据详细程度",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.Gray
                    )
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    DetailLevel.values().forEach { level ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .clickable { detailLevel = level }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = detailLevel == level,
                                onClick = { detailLevel = level },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = Color(0xFF2196F3)
                                )
                            )
                            Text(
                                text = when (level) {
                                    DetailLevel.COMPLETE -> "完整数据（所有详细信息）"
                                    DetailLevel.SUMMARY -> "汇总数据（统计信息）"
                                },
                                fontSize = 16.sp
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(20.dp))
                }
                
                // 导出格式选择
                Text(
                    text = "导出格式",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.Gray
                )
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // Excel output ignores the detail level, because both scopes map Excel to a single
                // ExportUtils call.
                ExportFormat.values().forEach { format ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable { exportFormat = format }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = exportFormat == format,
                            onClick = { exportFormat = format },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Color(0xFF2196F3)
                            )
                        )
                        Text(
                            text = when (format) {
                                ExportFormat.CSV -> "CSV格式"
                                ExportFormat.EXCEL -> "Excel格式"
                            },
                            fontSize = 16.sp
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(20.dp))
                
                // 数据摘要
                val summary = when (exportType) {
                    ExportType.ALL_DATA -> "将导出 ${tripsWithDetails.size} 个行程的数据"
                    ExportType.TRIP_DATA -> "将导出 1 个行程的数据"
                }
                
                Text(
                    text = summary,
                    fontSize = 14.sp,
                    color = Color(0xFF666666)
                )
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 按钮区域
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("取消")
                    }
                    
                    Button(
                        onClick = {
                            if (exportType == ExportType.TRIP_DATA && details == null) {
                                Toast.makeText(context, "请先选择一个行程", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            
                            // 启动异步导出
                            // The flag is read at the click and then set, so a second click
                            // during this export is skipped and the button shows its progress.
                            val alreadyExporting = isExporting
                            isExporting = true
                            scope.launch {
                                // exportData catches its own exceptions, so the line after it also
                                // runs when an export fails.
                                exportData(
                                    context = context,
                                    type = exportType,
                                    format = exportFormat,
                                    detailLevel = detailLevel,
                                    trip = details,
                                    tripsWithDetails = tripsWithDetails,
                                    isExporting = alreadyExporting,
                                    onExportSuccess = onExportSuccess
                                )
                                // In the usual path alreadyExporting is false, because the button
                                // is disabled while the flag is true. The flag is therefore
                                // cleared after success or failure, and the button is enabled
                                // again.
                                if (!alreadyExporting) isExporting = false
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isExporting,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2196F3)
                        )
                    ) {
                        Text(if (isExporting) "导出中..." else "导出")
                    }
                }
            }
        }
    }
}

/**
 * Runs one export and reports its outcome. isExporting is the value taken at the click; when it is
 * true the function returns without writing a file or calling back.
 */
private suspend fun exportData(
    context: Context,
    type: ExportType,
    format: ExportFormat,
    detailLevel: DetailLevel,
    trip: TripWithDetails?,
    tripsWithDetails: List<TripWithDetails>,
    isExporting: Boolean,
    onExportSuccess: (String) -> Unit
) {
    if (isExporting) return
    
    try {
        // Example: all data with Excel reaches the third branch whatever the detail level, since
        // the Excel branches do not test detailLevel. Trip data with CSV passes only trip and
        // ignores tripsWithDetails.
        val file = when {
            // 导出所有数据
            type == ExportType.ALL_DATA && format == ExportFormat.CSV && detailLevel == DetailLevel.COMPLETE -> 
                ExportUtils.exportCompleteDataToCSV(context, tripsWithDetails)
            
            type == ExportType.ALL_DATA && format == ExportFormat.CSV && detailLevel == DetailLevel.SUMMARY -> 
                ExportUtils.exportAllDataToCSV(context, tripsWithDetails)
            
            type == ExportType.ALL_DATA && format == ExportFormat.EXCEL -> 
                ExportUtils.exportAllDataToExcel(context, tripsWithDetails)
            
            // 导出单个行程
            type == ExportType.TRIP_DATA && format == ExportFormat.CSV -> 
                ExportUtils.exportTripDataToCSV(context, trip!!)
            
            // trip is non-null here when called from the dialog, because the click handler stops
            // trip exports without details. A null would throw at the !! and end in the catch
            // below as a failure toast.
            type == ExportType.TRIP_DATA && format == ExportFormat.EXCEL -> 
                ExportUtils.exportTripDataToExcel(context, trip!!)
            
            else -> throw IllegalArgumentException("不支持的导出类型")
        }
        
        // 在UI线程回调导出结果
        withContext(Dispatchers.Main) {
            // The callback runs on the main dispatcher, so callers can update UI state directly
            // from it.
            onExportSuccess(file.absolutePath)
        }
    } catch (e: Exception) {
        // 异常处理也需要更新到UI线程中
        withContext(Dispatchers.Main) {
            // e.message may be null, in which case the string template prints the prefix followed
            // by the text null.
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
