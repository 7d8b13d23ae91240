/*
 * Icon button that toggles the new-password visibility flag on each click and picks its icon from
 * that flag: Visibility when true, VisibilityOff otherwise. The flag is read during composition,
 * so the icon changes as soon as a click flips it.
 */
package com.example.mydaba.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun NewPasswordVisibilityButton(showNewPassword: MutableState<Boolean>) {
    IconButton(
        onClick = { showNewPassword.value = !showNewPassword.value }
    ) {
        Icon(
            imageVector = if (showNewPassword.value)
                Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = null
        )
    }
}
