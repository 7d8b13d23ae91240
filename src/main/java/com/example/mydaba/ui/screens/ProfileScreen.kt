/*
 * Builds the profile screen, whose state all lives in MutableState holders remembered here and
 * handed to helper composables and to one ProfileScreenServiceConnection. Tapping update either
 * asks an already bound DownloadService binder to start at once, or saves the URL and file name in
 * pending states and binds the service. A lifecycle observer installs a kept APK on resume once
 * install permission is given; when it is missing, the permission dialog sends the user to system
 * settings. Password change checks that the two new entries match and then awaits the view model
 * in a coroutine. Signing out pops back to Home.
 */
package com.example.mydaba.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.service.DownloadService
import com.example.mydaba.ui.components.DabaOutlinedButton
import com.example.mydaba.ui.components.VersionCheckCard
import com.example.mydaba.ui.navigation.Screen
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.error
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.success
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.ui.theme.textTertiary
import com.example.mydaba.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 个人中心：用户信息、修改密码、本地功能菜单、版本更新（下载安装包）与退出登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    // This context is captured by the connection, the lifecycle observer and the click handlers,
    // which bind, unbind, install and open settings with it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed as State to the header and info helpers, which read .value themselves.
    val currentUser = authViewModel.currentUser.collectAsState()
    val isLoading = authViewModel.isLoading.collectAsState()

    // 修改密码表单
    val currentPassword = remember { mutableStateOf("") }
    // Show flags for the password fields; they are owned here and passed to
    // ProfileScreenPasswordColumn with the field values.
    val showCurrentPassword = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val showNewPassword = remember { mutableStateOf(false) }
    val confirmPassword = remember { mutableStateOf("") }
    // passwordMessage is the line under the password card, empty meaning hidden; passwordChanged
    // picks its color, success when true and error otherwise.
    val passwordMessage = remember { mutableStateOf("") }
    val passwordChanged = remember { mutableStateOf(false) }

    // 更新下载（DownloadService 绑定后由 ProfileScreenServiceConnection 接管）
    val downloadBinder = remember { mutableStateOf<DownloadService.DownloadBinder?>(null) }
    // The two flags differ: bindRequested records that bindService returned true, while
    // serviceBound is handed to the connection. A download starts directly only when serviceBound
    // is true and a binder is present.
    val serviceBound = remember { mutableStateOf(false) }
    val bindRequested = remember { mutableStateOf(false) }
    // Progress in percent; the indicator divides it by 100f, so 50 fills half the bar.
    val downloadProgress = remember { mutableIntStateOf(0) }
    val downloading = remember { mutableStateOf(false) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    // Path of a downloaded APK waiting for install permission; empty means none is waiting.
    val pendingApkPath = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    // URL and file name kept when a download is requested before the service is bound; both are
    // handed to the connection.
    val pendingDownloadUrl = remember { mutableStateOf("") }
    val pendingDownloadFileName = remember { mutableStateOf("") }
    // remember keeps one connection object, so the instance passed to bindService is the same one
    // later given to unbindService.
    val connection = remember {
        ProfileScreenServiceConnection(
            downloadBinder, serviceBound, downloadProgress, context, downloading,
            showPermissionDialog, pendingApkPath, errorMessage, pendingDownloadUrl,
            pendingDownloadFileName
        )
    }

    // Back from the install-permission settings: install the kept APK once permission is given.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner disposes the old effect, removing its observer and
    // unbinding, before a new observer is added.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val downloadSvc = DownloadService()
            // Runs only on ON_RESUME with a path waiting, for example on return from the settings
            // screen opened by the dialog. If permission is still missing, the path stays set and
            // the next resume checks again.
            if (event == Lifecycle.Event.ON_RESUME && pendingApkPath.value.isNotEmpty() &&
                downloadSvc.canInstallPackages(context)
            ) {
                downloadSvc.installApk(context, pendingApkPath.value)
                // Cleared after installApk, so a later resume won't install the same file again.
                pendingApkPath.value = ""
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Unbinds only if bindService returned true; Context.unbindService throws for a
            // connection that was never registered.
            if (bindRequested.value) context.unbindService(connection)
        }
    }

    // Each tap resets progress and error first. The file name is the text after the last '/', for
    // example "v2.apk" from a URL ending in "/files/v2.apk"; a URL ending in '/' gives a blank
    // name, which falls back to "mydaba_update.apk".
    val onUpdateClick: (String) -> Unit = { url ->
        downloading.value = true
        downloadProgress.intValue = 0
        errorMessage.value = ""
        val fileName = url.substringAfterLast('/').ifBlank { "mydaba_update.apk" }
        val binder = downloadBinder.value
        if (serviceBound.value && binder != null) {
            // The service is already bound, so the binder starts the download at once.
            binder.startDownload(url, fileName)
        } else {
            // Started by the connection once the service is bound.
            pendingDownloadUrl.value = url
            pendingDownloadFileName.value = fileName
            // bindRequested stops a second bind while the first is pending; if bindService returns
            // false it stays false and the next tap tries again.
            if (!bindRequested.value) {
                bindRequested.value = context.bindService(
                    Intent(context, DownloadService::class.java), connection, Context.BIND_AUTO_CREATE
                )
            }
        }
    }

    // Mismatched new and confirm values fail here without calling the view model. Otherwise
    // changePassword runs in the screen's scope, and a null result counts as success. The three
    // fields are cleared only on success, so a failed try keeps them for another attempt. The
    // closing Unit makes the lambda return Unit, not the Job from launch.
    val onChangePassword = {
        if (newPassword.value != confirmPassword.value) {
            passwordChanged.value = false
            passwordMessage.value = "两次输入的新密码不一致"
        } else {
            scope.launch {
                val failure = authViewModel.changePassword(newPassword.value)
                // Example: failure null gives passwordChanged true and "密码修改成功"; failure "weak"
                // gives false and "修改失败: weak".
                passwordChanged.value = failure == null
                passwordMessage.value = failure?.let { "修改失败: $it" } ?: "密码修改成功"
                if (failure == null) {
                    currentPassword.value = ""
                    newPassword.value = ""
                    confirmPassword.value = ""
                }
            }
        }
        Unit
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("个人中心") },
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
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each section sits in the same full-width rounded ProfileCard; the column scrolls, so
            // the cards and the update area can be taller than the screen.
            ProfileCard { ProfileUserHeaderContent(currentUser) }
            ProfileCard { ProfileInfoColumnContent(isLoading) }
            ProfileCard {
                ProfileScreenPasswordColumn(
                    currentPassword, showCurrentPassword, newPassword, showNewPassword,
                    confirmPassword, isLoading, onChangePassword
                )
                // Shown only after a change attempt has set a message.
                if (passwordMessage.value.isNotEmpty()) {
                    Text(
                        text = passwordMessage.value,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        color = if (passwordChanged.value) success else error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            ProfileCard { ProfileMenuContent(navController) }

            // VersionCheckCard hands the chosen update URL to onUpdateClick.
            VersionCheckCard(onUpdateClick = onUpdateClick)
            // Shown while downloading, and also once progress reaches 100 with downloading false;
            // the next update tap resets progress to 0.
            if (downloading.value || downloadProgress.intValue == 100) {
                Text(
                    text = if (downloading.value) "正在下载更新... ${downloadProgress.intValue}%" else "下载完成",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                LinearProgressIndicator(
                    progress = { downloadProgress.intValue / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = primary
                )
            }
            if (errorMessage.value.isNotEmpty()) {
                Text(errorMessage.value, color = error, style = MaterialTheme.typography.bodySmall)
            }

            // Sign-out runs first; then Home is kept (inclusive = false) and every entry above it
            // is popped, this screen included.
            DabaOutlinedButton(
                text = "退出登录",
                onClick = {
                    SignOutAction(authViewModel).invoke()
                    navController.popBackStack(Screen.Home.route, inclusive = false)
                },
                leadingIcon = Icons.AutoMirrored.Filled.ExitToApp
            )
        }
    }

    // Confirm opens the install settings and keeps pendingApkPath for the resume observer; cancel
    // clears the path, so no install follows.
    if (showPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog.value = false },
            title = { Text("需要安装权限") },
            text = { Text("更新包已下载，请允许本应用安装应用，返回后将自动安装。") },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog.value = false
                    context.startActivity(DownloadService().getInstallSettingsIntent(context))
                }) { Text("去设置") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPermissionDialog.value = false
                    pendingApkPath.value = ""
                }) { Text("取消") }
            }
        )
    }
}

@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // Passing content straight to Card lays each section out in the Card's ColumnScope.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        content = content
    )
}

/**
 * One row of the profile menu: tinted icon, title and subtitle, and a trailing arrow.
 */
@Composable
internal fun ProfileMenuItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The whole row is one click target; its vertical padding is inside the clickable, so it adds
    // to the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(primary.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = primary, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left after the icon tile, the spacer and the
        // arrow, so the arrow stays at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textTertiary)
    }
}
