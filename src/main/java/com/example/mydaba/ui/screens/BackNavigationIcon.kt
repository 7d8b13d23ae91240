package com.example.mydaba.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.example.mydaba.R

/**
 * Draws the navigation icon: an IconButton that pops the back stack when pressed.
 */
@Composable
internal fun BackNavigationIcon(navController: NavController) {
    // A new NavigateBackAction is built on each recomposition of this icon, always
    // capturing the same navController.
    IconButton(onClick = NavigateBackAction(navController)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
    }
}
