/*
 * Restores data from the local backup when the user confirms. It hides the dialog, then in a
 * coroutine raises the restoring flag, runs the restore, shows the Success or Error message as a
 * long toast, and lowers the flag.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.mydaba.utils.BackupUtil
import com.example.mydaba.utils.RestoreResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreConfirmAction(
    private val scope: CoroutineScope,
    private val showRestoreConfirmDialog: MutableState<Boolean>,
    private val context: Context,
    private val isRestoring: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is cleared first, so it closes before the restore work starts.
        showRestoreConfirmDialog.value = false
        scope.launch {
            isRestoring.value = true
            when (val result = BackupUtil.restoreFromLocalBackup(context)) {
                is RestoreResult.Success -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                is RestoreResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            }
            isRestoring.value = false
        }
    }
}
