/*
 * Builds a padded column with a bold heading followed by three menu rows, each given a click
 * object built around the same NavController. The export and backup rows navigate to their screen
 * routes when tapped. The callbacks are class instances created inline, so every recomposition
 * passes each row a new object.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.mydaba.ui.theme.textPrimary

// Card content listing the local-mode menu entries
@Composable
internal fun ColumnScope.ProfileMenuContent(navController: NavController) {
    // spacedBy puts 4dp between every child, the spacer included, so the gap from heading to first
    // row is 4 + 8 + 4 = 16dp while the rows themselves sit 4dp apart.
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = "本地模式功能",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The order of these calls is the order the rows appear on screen, from top to bottom.
        ProfileMenuItem(
            icon = Icons.Default.Add,
            title = "添加行程",
            subtitle = "记录您的行程和收支",
            onClick = AddScheduleClick(navController)
        )
        ProfileMenuItem(
            icon = Icons.Default.Download,
            title = "导出数据",
            subtitle = "将数据导出为文件",
            onClick = ExportMenuClick(navController)
        )
        ProfileMenuItem(
            icon = Icons.Default.Backup,
            title = "数据备份",
            subtitle = "备份和恢复本地数据",
            onClick = BackupMenuClick(navController)
        )
    }
}
