/*
 * Value holders summarising local backups: how many there are, their total size, and the newest
 * file's details.
 */
package com.example.mydaba.utils

// 本地备份概况
data class BackupInfo(
    val totalBackups: Int,
    val latestBackupInfo: BackupFileInfo?,
    val totalSizeBytes: Long
)

data class BackupFileInfo(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: Long
)
