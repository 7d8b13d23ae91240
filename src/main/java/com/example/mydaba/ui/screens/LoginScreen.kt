/*
 * Gives the e-mail form shared by login and sign-up, with isSignUp choosing the title, the extra
 * name field, the button text, the view model call and the link to the other form. The typed
 * values live in state remembered inside the form, while authState, isLoading and error come from
 * flows collected from the view model. The button sets submitted and calls signInWithEmail or
 * signUpWithEmail; the LaunchedEffect on authState then watches for SignedIn. The link at the
 * bottom swaps forms by navigating and popping, so the back stack never holds both.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.ui.components.DabaButton
import com.example.mydaba.ui.navigation.Screen
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.error
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.viewmodel.AuthState
import com.example.mydaba.viewmodel.AuthViewModel

@Composable
fun LoginScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    // With isSignUp false the name field is not shown and the button calls signInWithEmail.
    AuthForm(navController, authViewModel, isSignUp = false)
}

/**
 * The login and sign-up form: e-mail and password, plus the name when signing up. On SignedIn it
 * returns to Home; the other form replaces this one rather than stacking on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AuthForm(navController: NavController, authViewModel: AuthViewModel, isSignUp: Boolean) {
    // Read through by, so each use in composition reads the flow's latest value and a new value
    // recomposes the form.
    val authState by authViewModel.authState.collectAsState()
    val isLoading by authViewModel.isLoading.collectAsState()
    val errorMessage by authViewModel.error.collectAsState()
    // These values are remembered for this form only, so they are lost when it leaves composition,
    // for example after switching forms, which pops this entry.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // The view model is shared, so an error is shown only after this form has been submitted.
    var submitted by remember { mutableStateOf(false) }

    // Keyed on authState, so it runs again on each change; if the state is already SignedIn when
    // the form opens, it returns to Home at once. With inclusive = false, Home stays and every
    // entry above it, this form included, is popped.
    LaunchedEffect(authState) {
        if (authState is AuthState.SignedIn) {
            navController.popBackStack(Screen.Home.route, inclusive = false)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isSignUp) "注册账户" else "账户登录") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface,
                    navigationIconContentColor = textPrimary,
                    titleContentColor = textPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .padding(paddingValues)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only sign-up shows a name field; on login displayName stays empty and is never sent.
            if (isSignUp) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("姓名") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    singleLine = true
                )
            }
            // The Email keyboard type only changes the soft keyboard; nothing here checks the
            // address format.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // PasswordVisualTransformation masks only what is drawn; password keeps the plain text
            // that is sent.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )

            if (submitted) {
                errorMessage?.let {
                    Text(it, color = error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Email and name are trimmed but the password is passed as typed, so spaces in it
            // count. submitted is set before the call, so an error reported for this attempt is
            // shown.
            DabaButton(
                text = if (isSignUp) "注册" else "登录",
                onClick = {
                    submitted = true
                    if (isSignUp) {
                        authViewModel.signUpWithEmail(email.trim(), password, displayName.trim())
                    } else {
                        authViewModel.signInWithEmail(email.trim(), password)
                    }
                },
                isLoading = isLoading
            )

            // Example: on Login, target is SignUp and current is Login; SignUp is pushed and Login
            // is popped, so Back from SignUp goes to whatever was below Login.
            TextButton(
                onClick = {
                    val (target, current) = if (isSignUp) Screen.Login to Screen.SignUp else Screen.SignUp to Screen.Login
                    navController.navigate(target.route) {
                        // Without inclusive = true the current form would stay under the new one,
                        // and each switch would add another entry to the back stack.
                        popUpTo(current.route) { inclusive = true }
                    }
                }
            ) {
                // The link text always names the form it opens.
                Text(if (isSignUp) "已有账户？去登录" else "没有账户？去注册", color = primary)
            }
        }
    }
}
