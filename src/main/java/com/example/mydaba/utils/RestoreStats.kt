package com.example.mydaba.utils

/**
 * 恢复统计信息
 */
data class RestoreStats(
    val tripsRestored: Int = 0,
    val incomesRestored: Int = 0,
    val expensesRestored: Int = 0,
    val stopoversRestored: Int = 0
)
