/*
 * The outcome of a backup: either the written file with a message, or an error message with an
 * optional cause.
 */
package com.example.mydaba.utils

import java.io.File

sealed class BackupResult {
    data class Success(val file: File, val message: String) : BackupResult()
    data class Error(val message: String, val exception: Exception? = null) : BackupResult()
}
