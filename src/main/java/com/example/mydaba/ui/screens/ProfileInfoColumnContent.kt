/*
 * Lays out a padded profile-info section inside a caller's ColumnScope, with a bold title above an
 * outlined button that carries a save icon. The button's loading appearance follows the isLoading
 * state the caller supplies.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.mydaba.ui.components.DabaOutlinedButton
import com.example.mydaba.ui.theme.textPrimary

/**
 * Takes the State object rather than its Boolean, so reading isLoading.value during composition
 * subscribes this content and the button's loading look updates whenever the flag changes.
 */
@Composable
internal fun ColumnScope.ProfileInfoColumnContent(isLoading: State<Boolean>) {
    // The inner Column adds 16dp padding on every side and a 12dp gap between children, all
    // aligned to the start edge.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title takes the theme's titleMedium style but overrides its weight to bold and its
        // color to textPrimary.
        Text(
            text = "个人信息",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary
        )

        // The text and icon are fixed, so the loading flag is the only input that changes this
        // button between compositions.
        DabaOutlinedButton(
            text = "保存修改",
            onClick = {},
            loading = isLoading.value,
            leadingIcon = Icons.Default.Save
        )
    }
}
