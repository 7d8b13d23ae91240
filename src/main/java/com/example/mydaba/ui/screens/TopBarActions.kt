/*
 * Shows the user avatar in a top bar row, and routes taps to the profile or the login screen
 * depending on the auth state.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.mydaba.supabase.UserInfo
import com.example.mydaba.ui.navigation.Screen
import com.example.mydaba.viewmodel.AuthState

@Composable
internal fun RowScope.TopBarActions(
    authState: State<AuthState>,
    currentUser: State<UserInfo?>,
    navController: NavController,
    onNavigateToLogin: () -> Unit
) {
    // Computed during composition and used only for how the avatar is shown.
    val isSignedIn = authState.value is AuthState.SignedIn
    UserAvatar(
        isSignedIn = isSignedIn,
        userId = currentUser.value?.userId,
        displayName = currentUser.value?.displayName
    ) {
        // Signed-in users go to their profile, others to the login screen.
        if (authState.value is AuthState.SignedIn) {
            // Reading authState here uses its value at tap time, not the value from composition.
            navController.navigate(Screen.Profile.route)
        } else {
            onNavigateToLogin()
        }
    }
}
