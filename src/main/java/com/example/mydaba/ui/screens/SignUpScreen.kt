package com.example.mydaba.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.viewmodel.AuthViewModel

/**
 * Sign-up uses the login form with the extra name field (see AuthForm in LoginScreen.kt).
 */
@Composable
fun SignUpScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    AuthForm(navController, authViewModel, isSignUp = true)
}
