/*
 * Carries the outcome of a restore: success with message and counts, or error.
 */
package com.example.mydaba.utils

/**
 * 恢复结果 sealed class
 */
sealed class RestoreResult {
    data class Success(val message: String, val stats: RestoreStats) : RestoreResult()
    data class Error(val message: String, val exception: Exception? = null) : RestoreResult()
}
