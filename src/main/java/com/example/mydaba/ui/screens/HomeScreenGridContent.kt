/*
 * Fills a lazy grid with four feature cards: trip list, statistics, export and account. The class
 * is itself a function of LazyGridScope, so an instance can be passed wherever grid content is
 * expected.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.example.mydaba.viewmodel.AuthState

/**
 * HomeScreen 网格内容回调
 */
internal class HomeScreenGridContent(
    private val navController: NavController,
    private val onNavigateToLogin: () -> Unit,
    private val authState: State<AuthState>
) : (LazyGridScope) -> Unit {
    /**
     * Items are added in call order, which fixes each card's grid position.
     */
    override fun invoke(scope: LazyGridScope) {
        scope.item { TripListFeatureCard(navController) }
        scope.item { StatisticsFeatureCard(navController) }
        scope.item { ExportFeatureCard(navController) }
        scope.item {
            // The account card's click action is built from the State holder itself, not from a
            // snapshot of its current value.
            FeatureCard(
                "账户管理",
                "管理您的个人账户",
                Icons.Default.Person,
                Color(0xFF5856D6),
                accountCardClick(navController, onNavigateToLogin, authState)
            )
        }
    }
}
