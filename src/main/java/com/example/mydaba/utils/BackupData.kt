package com.example.mydaba.utils

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip

// 备份数据结构
data class BackupData(
    val version: Int = 2, // 备份格式版本
    val backupTime: Long = System.currentTimeMillis(), // 备份时间戳
    val trips: List<Trip>,
    val incomes: List<Income>,
    val expenses: List<Expense>,
    val stopovers: List<Stopover>,
    val appVersionCode: Int = 0, // App版本号
    val appVersionName: String = "1.0", // App版本名称
    val userId: String? = null // 备份时所用账号
)
