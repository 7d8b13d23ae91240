/*
 * Forwards download service callbacks into Compose state holders shared with the profile screen.
 * Progress values pass straight through. On success the code marks progress complete and installs
 * the APK at once if allowed, or else stores the path and raises a permission dialog. On error it
 * ends the download and sets a prefixed message.
 */
package com.example.mydaba.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.mydaba.service.DownloadService

internal class ProfileScreenDownloadListener(
    private val downloadProgress: MutableIntState,
    private val context: Context,
    private val downloading: MutableState<Boolean>,
    private val showPermissionDialog: MutableState<Boolean>,
    private val pendingApkPath: MutableState<String>,
    private val errorMessage: MutableState<String>,
) : DownloadService.DownloadListener {
    override fun onProgress(progress: Int) {
        downloadProgress.value = progress
    }

    override fun onSuccess(filePath: String) {
        downloading.value = false
        downloadProgress.value = 100
        // A new DownloadService instance is made here only to call its install-permission check
        // and install helpers.
        val downloadSvc = DownloadService()
        if (downloadSvc.canInstallPackages(context)) {
            downloadSvc.installApk(context, filePath)
        } else {
            showPermissionDialog.value = true
            pendingApkPath.value = filePath
        }
    }

    override fun onError(error: String) {
        downloading.value = false
        errorMessage.value = "下载失败: $error"
    }
}
