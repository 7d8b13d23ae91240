/*
 * Shows a back-arrow icon button that pops the current destination off the given NavController's
 * back stack, with a localized content description for accessibility.
 */
package com.example.mydaba.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.example.mydaba.R

@Composable
internal fun TripDetailBackButton(navController: NavController) {
    // The Boolean result of popBackStack is ignored, so tapping with nothing left to pop does
    // nothing further.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.Outlined.ArrowBack, contentDescription = stringResource(R.string.cd_back))
    }
}
