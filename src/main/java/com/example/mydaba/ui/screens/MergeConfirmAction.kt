/*
 * Runs a cloud merge when the user confirms. It hides the dialog, then in a coroutine raises the
 * syncing flag, merges with the chosen resolution, shows the Success or Error message as a long
 * toast, and lowers the flag.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.mydaba.utils.BackupUtil
import com.example.mydaba.utils.DataMergeUtil
import com.example.mydaba.utils.RestoreResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MergeConfirmAction(
    private val scope: CoroutineScope,
    private val showMergeDialog: MutableState<Boolean>,
    private val context: Context,
    private val isSyncingCloud: MutableState<Boolean>,
    private val selectedResolution: MutableState<DataMergeUtil.Resolution>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the launch, so it closes at once rather than after the merge
        // finishes.
        showMergeDialog.value = false
        scope.launch {
            isSyncingCloud.value = true
            // The value is read inside the coroutine, so the merge uses whatever resolution is set
            // when it starts.
            val resolution = selectedResolution.value
            when (val result = BackupUtil.mergeFromCloud(context, resolution)) {
                is RestoreResult.Success -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                is RestoreResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            }
            isSyncingCloud.value = false
        }
    }
}
