/*
 * Sets the given resolution state to LOCAL_WINS; MergeConfirmAction passes such a state's value to
 * the cloud merge.
 */
package com.example.mydaba.ui.screens

import androidx.compose.runtime.MutableState

import com.example.mydaba.utils.DataMergeUtil

internal class SelectLocalWinsAction(
    private val selectedResolution: MutableState<DataMergeUtil.Resolution>
) : () -> Unit {
    override fun invoke() {
        selectedResolution.value = DataMergeUtil.Resolution.LOCAL_WINS
    }
}
