/*
 * Handles clicks on the local-backup button, written as a function object so it can be passed as
 * onClick. It turns isBackingUp on and runs BackupUtil.createLocalBackup in the given scope. It
 * then shows the result message in a toast, reloads the backup summary and turns the flag off. The
 * toast and state writes need that scope to run on the main thread, which BackupScreen provides.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.mydaba.utils.BackupInfo
import com.example.mydaba.utils.BackupResult
import com.example.mydaba.utils.BackupUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BackupCardBackupClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val backupInfo: MutableState<BackupInfo?>,
    private val isBackingUp: MutableState<Boolean>,
    private val overwriteMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the button disables at once.
        isBackingUp.value = true
        scope.launch {
            // The mode is read once here; createLocalBackup does its work on the IO dispatcher.
            when (val result = BackupUtil.createLocalBackup(context, overwriteMode.value)) {
                is BackupResult.Success -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                is BackupResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            }
            // Reloads the summary so the card shows the new count, size and time right after a
            // backup.
            backupInfo.value = withContext(Dispatchers.IO) { BackupUtil.getBackupInfo(context) }
            isBackingUp.value = false
        }
    }
}
