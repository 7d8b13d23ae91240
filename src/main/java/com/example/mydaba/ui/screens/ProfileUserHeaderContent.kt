/*
 * Renders the profile header from an observed user state: a circular avatar with initials, the
 * display name, the email and a fixed status chip, all centred in a full-width padded column. Each
 * text reads currentUser.value, so a change to the state recomposes the header, and when the value
 * is null every field shows its fallback. The chip's click does nothing, so it only labels the
 * mode.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.mydaba.supabase.UserInfo
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.success
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary

import java.util.Locale

@Composable
internal fun ColumnScope.ProfileUserHeaderContent(currentUser: State<UserInfo?>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(primary),
            contentAlignment = Alignment.Center
        ) {
            // Avatar shows the first two characters of the display name
            val initials = (currentUser.value?.displayName?.take(2)
                ?.uppercase(Locale.ROOT) ?: "U")
            // Initials trace: a display name of "alice" gives "AL", "Bo" gives "BO", a
            // one-character name gives that character alone, and a null user or null name gives
            // "U". An empty name leaves the avatar blank, because take(2) returns an empty string
            // rather than null. Locale.ROOT keeps the uppercasing the same whatever the device
            // locale is.
            Text(
                text = initials,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Falls back to a fixed default label when there is no user or the display name is null.
        Text(
            text = currentUser.value?.displayName ?: "用户",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(4.dp))
        // A missing email renders an empty Text, and the spacers on either side of it still keep
        // their height.
        Text(
            text = currentUser.value?.email ?: "",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The chip's colours both come from success: full colour for the label and a 10% alpha
        // tint for the container.
        AssistChip(
            onClick = EmptyChipClick,
            label = { Text("本地模式", color = success) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null
                )
            },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = success.copy(alpha = 0.1f),
                labelColor = success
            )
        )
    }
}
