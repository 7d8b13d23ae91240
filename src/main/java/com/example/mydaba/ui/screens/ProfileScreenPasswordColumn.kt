/*
 * Renders a password-change form of three single-line fields and a submit button stacked in a
 * padded column. The caller owns every value through the State objects passed in. Each keystroke
 * or eye-icon tap writes straight back into those objects, and Compose then redraws the form from
 * them. The button only calls onChangePassword, leaving validation and the actual change to the
 * caller.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.example.mydaba.ui.components.DabaButton
import com.example.mydaba.ui.theme.textPrimary

// Password change form shown inside the profile card.
@Composable
internal fun ColumnScope.ProfileScreenPasswordColumn(
    currentPassword: MutableState<String>,
    showCurrentPassword: MutableState<Boolean>,
    newPassword: MutableState<String>,
    showNewPassword: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    isLoading: State<Boolean>,
    onChangePassword: () -> Unit
) {
    // Inner padding and 12dp gaps apply to this column, independent of the ColumnScope receiver
    // the function extends.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "修改密码",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary
        )

        // The field shows currentPassword.value and writes each edit back, so the text survives
        // only as long as the caller keeps that state.
        OutlinedTextField(
            value = currentPassword.value,
            onValueChange = { currentPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("当前密码") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = "当前密码") },
            trailingIcon = {
                IconButton(onClick = { showCurrentPassword.value = !showCurrentPassword.value }) {
                    // The icon shows what a tap will do: while the text is visible it offers
                    // VisibilityOff (hide), otherwise Visibility (show).
                    Icon(
                        if (showCurrentPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (showCurrentPassword.value) "隐藏密码" else "显示密码"
                    )
                }
            },
            visualTransformation = if (showCurrentPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            isError = false,
            singleLine = true
        )

        // Uses its own showNewPassword flag, so revealing the new password does not reveal the
        // current one.
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新密码") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = "新密码") },
            trailingIcon = {
                IconButton(onClick = { showNewPassword.value = !showNewPassword.value }) {
                    Icon(
                        if (showNewPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (showNewPassword.value) "隐藏密码" else "显示密码"
                    )
                }
            },
            visualTransformation = if (showNewPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            isError = false,
            singleLine = true
        )

        // There is no trailing toggle here, so this field stays masked with
        // PasswordVisualTransformation whatever the other flags are.
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认新密码") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = "确认密码") },
            visualTransformation = PasswordVisualTransformation(),
            isError = false,
            singleLine = true
        )

        // Enabled only when not loading and both the current and new fields contain a
        // non-whitespace character. For example, a new password of "   " keeps the button
        // disabled. The confirm field does not take part in this check.
        DabaButton(
            text = "修改密码",
            onClick = onChangePassword,
            enabled = !isLoading.value &&
                    currentPassword.value.isNotBlank() &&
                    newPassword.value.isNotBlank(),
            isLoading = isLoading.value,
            icon = Icons.Default.Lock
        )
    }
}
