package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RestoreCardShowConfirmDialog(
    private val showRestoreConfirmDialog: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Only raises the dialog flag. No restore starts here.
     */
    override fun invoke() {
        showRestoreConfirmDialog.value = true
    }
}
