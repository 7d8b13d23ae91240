/*
 * Builds the home screen: a top bar with the app name and account actions, a sync status row, and
 * a two-column grid of square feature cards over a background grid. The collected authState and
 * currentUser are passed on as State objects, not as plain values, so that click handlers read
 * them when tapped. One onNavigateToLogin lambda is given to both the top bar and the grid, so
 * every signed-out path opens the same login route. FeatureCard plays a scale animation on tap
 * while its onClick navigates at once, and UserAvatar picks between an initial letter and a person
 * icon.
 */
package com.example.mydaba.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.R
import com.example.mydaba.ui.components.BackgroundGrid
import com.example.mydaba.ui.components.SyncStatusIndicator
import com.example.mydaba.ui.navigation.Screen
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.viewmodel.AuthState
import com.example.mydaba.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 首页：同步状态与功能卡片网格，右上角头像进入个人中心或登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    // Kept as State rather than unwrapped with by, so accountCardClick and the top bar actions can
    // read .value when tapped instead of a copy taken in this composition.
    val authState = authViewModel.authState.collectAsState()
    val currentUser = authViewModel.currentUser.collectAsState()
    // A new lambda is made on each recomposition; it always navigates to the login route, with no
    // check of the auth state.
    val onNavigateToLogin = { navController.navigate(Screen.Login.route) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { TopBarActions(authState, currentUser, navController, onNavigateToLogin) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface,
                    titleContentColor = textPrimary
                )
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Drawn first inside the Box, so the Column that follows is laid over it.
            BackgroundGrid()
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                SyncStatusIndicator(modifier = Modifier.fillMaxWidth(), onSyncClick = EmptyHomeAction)
                Spacer(modifier = Modifier.height(16.dp))
                // GridCells.Fixed(2) splits the width into two equal columns with 16 dp gaps, and
                // each card is square (aspectRatio 1f in FeatureCard), so a card's height follows
                // the column width. The items come from HomeScreenGridContent, which is given
                // authState as State.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = HomeScreenGridContent(navController, onNavigateToLogin, authState)
                )
            }
        }
    }
}

/**
 * The three feature cards differ only in title, subtitle, icon, accent color and the Screen route
 * they navigate to.
 */
@Composable
internal fun TripListFeatureCard(navController: NavController) {
    FeatureCard("行程管理", "记录行程与收支", Icons.Default.DirectionsBus, Color(0xFF007AFF)) {
        navController.navigate(Screen.TripList.route)
    }
}

@Composable
internal fun StatisticsFeatureCard(navController: NavController) {
    FeatureCard("统计分析", "查看收入支出统计", Icons.Default.BarChart, Color(0xFF34C759)) {
        navController.navigate(Screen.Statistics.route)
    }
}

@Composable
internal fun ExportFeatureCard(navController: NavController) {
    FeatureCard("导出数据", "导出为Excel文件", Icons.Default.FileDownload, Color(0xFFFF9500)) {
        navController.navigate(Screen.Export.route)
    }
}

/**
 * Reads authState when clicked, so a sign-in or sign-out since composition is honoured: profile
 * when signed in, otherwise login.
 */
internal fun accountCardClick(
    navController: NavController,
    onNavigateToLogin: () -> Unit,
    authState: State<AuthState>
): () -> Unit = {
    if (authState.value is AuthState.SignedIn) {
        // Pushes Profile above the current entry; ProfileScreen's sign-out later pops back to
        // Home.
        navController.navigate(Screen.Profile.route)
    } else {
        // Every AuthState other than SignedIn takes this branch.
        onNavigateToLogin()
    }
}

/**
 * Square feature card; a tap plays pressFeatureCardScale while onClick runs at once.
 */
@Composable
internal fun FeatureCard(
    title: String,
    description: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit
) {
    // The scale starts at 1f, full size; remember keeps the same Animatable across recompositions,
    // so a running animation isn't restarted.
    val scale = remember { Animatable(1f) }
    // The scope is tied to this card's place in composition, so the scale coroutine is cancelled
    // if the card leaves it, for example after the navigation that onClick starts.
    val scope = rememberCoroutineScope()
    // launch returns at once, so onClick runs in the same tap without waiting for
    // pressFeatureCardScale to finish.
    Card(
        onClick = {
            scope.launch { pressFeatureCardScale(scale) }
            onClick()
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .graphicsLayer {
                // Scale is set in a graphicsLayer, so only drawing changes and the layout size
                // stays fixed; the value is read inside the layer block, so each frame redraws
                // without recomposing the card.
                scaleX = scale.value
                scaleY = scale.value
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // SpaceBetween pins the icon tile to the top and the title block to the bottom of the
        // square.
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // A 48 dp tile filled with the accent color at 10% alpha, behind the icon drawn in the
            // full color.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(color.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null because the title below already names the card.
                Icon(icon, contentDescription = null, tint = color)
            }
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )
            }
        }
    }
}

/**
 * Round avatar in the top bar: the first letter of the name (or of the id) when signed in, a
 * person icon otherwise.
 */
@Composable
internal fun UserAvatar(
    isSignedIn: Boolean,
    userId: String?,
    displayName: String?,
    onClick: () -> Unit
) {
    // Full primary fill when signed in, behind the white initial; a 10% tint when signed out,
    // behind the primary-colored icon.
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(36.dp)
            .clip(CircleShape)
            .background(if (isSignedIn) primary else primary.copy(alpha = 0.1f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A null or blank displayName falls back to userId. Example: displayName "  " with userId
        // "u42" gives "U"; both null gives null.
        val initial = (displayName?.takeIf { it.isNotBlank() } ?: userId)?.take(1)?.uppercase()
        // The person icon shows when signed out, and also when signed in with neither a name nor
        // an id.
        if (isSignedIn && initial != null) {
            Text(initial, color = Color.White, fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Default.Person, contentDescription = "账户", tint = primary)
        }
    }
}
