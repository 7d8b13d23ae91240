/*
 * Tracks the binding to DownloadService for the profile screen and wires it into shared Compose
 * state. On connect it casts the binder, marks the service bound and attaches a
 * ProfileScreenDownloadListener built from the same state holders. It then starts any download
 * whose URL and file name were both stored while unbound. On disconnect it clears the bound flag
 * and the binder.
 */
package com.example.mydaba.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.mydaba.service.DownloadService

internal class ProfileScreenServiceConnection(
    private val downloadBinder: MutableState<DownloadService.DownloadBinder?>,
    private val serviceBound: MutableState<Boolean>,
    private val downloadProgress: MutableIntState,
    private val context: Context,
    private val downloading: MutableState<Boolean>,
    private val showPermissionDialog: MutableState<Boolean>,
    private val pendingApkPath: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val pendingDownloadUrl: MutableState<String>,
    private val pendingDownloadFileName: MutableState<String>,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The unchecked cast throws if the binder is null or of another type, so this relies on
        // receiving an in-process DownloadService binder.
        downloadBinder.value = service as DownloadService.DownloadBinder
        serviceBound.value = true
        downloadBinder.value?.setDownloadListener(
            ProfileScreenDownloadListener(
                downloadProgress, context, downloading, showPermissionDialog, pendingApkPath,
                errorMessage,
            ),
        )

        // Start a download that was requested before the service was bound
        if (pendingDownloadUrl.value.isNotEmpty() && pendingDownloadFileName.value.isNotEmpty()) {
            downloadBinder.value?.startDownload(pendingDownloadUrl.value, pendingDownloadFileName.value)
            // Clearing both fields keeps a later reconnection from starting the same download
            // again.
            pendingDownloadUrl.value = ""
            pendingDownloadFileName.value = ""
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        serviceBound.value = false
        downloadBinder.value = null
    }
}
