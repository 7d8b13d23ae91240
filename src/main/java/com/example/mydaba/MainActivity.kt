/*
 * Entry activity: it starts the three app-wide managers, then builds a Compose navigation graph
 * inside the app theme. Nine routes start at Home, and every destination gets the same
 * NavController so screens can navigate among themselves. The sign-in screens also receive one
 * shared AuthViewModel. The managers are set up in onCreate before setContent runs, so any screen
 * composed later finds them ready.
 */
package com.example.mydaba

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.mydaba.supabase.AutoSyncManager
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.ui.navigation.Screen
import com.example.mydaba.ui.screens.BackupScreen
import com.example.mydaba.ui.screens.ExportScreen
import com.example.mydaba.ui.screens.HomeScreen
import com.example.mydaba.ui.screens.LoginScreen
import com.example.mydaba.ui.screens.ProfileScreen
import com.example.mydaba.ui.screens.SignUpScreen
import com.example.mydaba.ui.screens.StatisticsScreen
import com.example.mydaba.ui.screens.TripDetailScreen
import com.example.mydaba.ui.screens.TripListScreen
import com.example.mydaba.ui.theme.MyDabaTheme
import com.example.mydaba.utils.VersionManager
import com.example.mydaba.viewmodel.AuthViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before any screen: without UserManager nothing is stored, VersionManager records
        // the installed version once after an install or upgrade, and AutoSyncManager starts the
        // sync queue, the network observer and the initial and periodic syncs once.
        UserManager.init(applicationContext)
        VersionManager.checkVersionUpgrade(applicationContext)
        AutoSyncManager.init(applicationContext)

        setContent {
            MyDabaTheme {
                // Remembered, so recomposition keeps the same controller and back stack instead of
                // resetting to Home.
                val navController = rememberNavController()
                // One sign-in state for the whole activity, so a login on its screen shows on Home
                // and Profile too.
                val authViewModel: AuthViewModel = viewModel()
                // Home is the start destination, so it sits at the bottom of the back stack.
                NavHost(navController = navController, startDestination = Screen.Home.route) {
                    composable(Screen.Home.route) { HomeScreen(navController, authViewModel) }
                    // Trip list, statistics, backup and export take only the NavController and get
                    // no sign-in state from here.
                    composable(Screen.TripList.route) { TripListScreen(navController) }
                    // The argument name "tripId" has to match the placeholder in
                    // Screen.TripDetail.route; if no value arrives, the screen gets an empty
                    // string rather than null.
                    composable(
                        Screen.TripDetail.route,
                        arguments = listOf(navArgument("tripId") { type = NavType.StringType })
                    ) { entry ->
                        TripDetailScreen(navController, entry.arguments?.getString("tripId") ?: "")
                    }
                    composable(Screen.Statistics.route) { StatisticsScreen(navController) }
                    composable(Screen.Profile.route) { ProfileScreen(navController, authViewModel) }
                    composable(Screen.Backup.route) { BackupScreen(navController) }
                    composable(Screen.Export.route) { ExportScreen(navController) }
                    // Login and SignUp hold the same AuthViewModel as Home and Profile, so a
                    // sign-in or sign-up made here is what those screens then read.
                    composable(Screen.Login.route) { LoginScreen(navController, authViewModel) }
                    composable(Screen.SignUp.route) { SignUpScreen(navController, authViewModel) }
                }
            }
        }
    }
}
