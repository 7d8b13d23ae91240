/*
 * Downloads a file over HTTP(S) into the app's external "downloads" folder, shows progress in one
 * notification and reports to a listener, and can later hand the file to the system installer. A
 * client binds, gets the DownloadBinder, sets a listener and calls startDownload. That launches
 * downloadApk on an IO coroutine, which follows redirects by hand, streams the body to disk, makes
 * up to three attempts and finally calls onSuccess or onError on the main thread.
 * currentDownloadUrl and currentFileName are shared between the binder and the download loop so
 * that retryDownload can repeat the last request. The notification builder exists only after a
 * download has reached initNotification, and until then every notification helper posts nothing.
 */
package com.example.mydaba.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : Service() {
    private val TAG = "DownloadService"
    private val DOWNLOAD_CHANNEL_ID = "download_channel"
    /**
     * Every notify call uses this one id, so the start, progress, retry, completion and error
     * states replace each other in a single notification.
     */
    private val DOWNLOAD_NOTIFICATION_ID = 1001
    
    private val binder = DownloadBinder()
    /**
     * Stays null until setDownloadListener is called, and every callback is made through ?., so
     * events are dropped while no listener is set.
     */
    private var downloadListener: DownloadListener? = null
    private var notificationManager: NotificationManager? = null
    /**
     * Created by initNotification during an attempt; the update helpers only modify and repost it.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set at the start of downloadApk and cleared after a success or by cancelDownload, so
     * retryDownload has something to repeat only between a failure and the next success or cancel.
     */
    private var currentDownloadUrl: String? = null
    private var currentFileName: String? = null
    /**
     * Holds the last value published at a 5% step, and the retry message reuses it.
     */
    private var downloadProgress = 0

    inner class DownloadBinder : Binder() {
        fun setDownloadListener(listener: DownloadListener) {
            this@DownloadService.downloadListener = listener
        }
        
        /**
         * Each call launches its own coroutine in a new scope, so calls are not queued behind a
         * running download.
         */
        fun startDownload(url: String, fileName: String) {
            CoroutineScope(Dispatchers.IO).launch {
                downloadApk(url, fileName)
            }
        }
        
        /**
         * Does nothing if either saved value is null, which is the case before any download, after
         * a success and after cancelDownload. After a final failure both values stay set, so a
         * retry repeats that request.
         */
        fun retryDownload() {
            // 使用保存的下载参数重新下载
            currentDownloadUrl?.let { url ->
                currentFileName?.let { fileName ->
                    CoroutineScope(Dispatchers.IO).launch {
                        downloadApk(url, fileName)
                    }
                }
            }
        }
        
        /**
         * Only clears the saved parameters so that retryDownload becomes a no-op; a coroutine
         * already inside downloadApk keeps running.
         */
        fun cancelDownload() {
            // 清除保存的下载参数
            currentDownloadUrl = null
            currentFileName = null
        }
    }

    /**
     * Callbacks from downloadApk arrive on the main dispatcher, while installApk calls onError on
     * whatever thread called it.
     */
    interface DownloadListener {
        fun onProgress(progress: Int)
        fun onSuccess(filePath: String)
        fun onError(error: String)
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before initNotification builds a notification on
        // DOWNLOAD_CHANNEL_ID.
        createNotificationChannel()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            DOWNLOAD_CHANNEL_ID,
            "应用更新",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "应用更新下载通知"
        }
        
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /**
     * Runs up to three attempts. Each attempt resolves redirects, streams the body to a file and
     * returns at once on success. When an attempt throws, the retry state is shown and the loop
     * waits before the next attempt. After the last failure the final exception is mapped to a
     * user message.
     */
    private suspend fun downloadApk(url: String, fileName: String) = withContext(Dispatchers.IO) {
        // 保存下载参数用于重试
        currentDownloadUrl = url
        currentFileName = fileName
        
        // Counts failed attempts; with maxRetries 3 there are three attempts in all, with a 2 s
        // wait after the first and second failures only.
        var retryCount = 0
        val maxRetries = 3
        var lastException: Exception? = null
        
        while (retryCount < maxRetries) {
            try {
                Log.d(TAG, "开始下载 (尝试 ${retryCount + 1}/$maxRetries): $url")

                // 首先获取真实的下载URL（处理重定向）
                var actualUrl = url
                var connection: HttpURLConnection? = null
                var redirectCount = 0
                val maxRedirects = 10

                // Allows at most 10 hops per attempt, and each hop disconnects its connection
                // before the next URL is opened.
                while (redirectCount < maxRedirects) {
                    val urlConnection = URL(actualUrl).openConnection() as HttpURLConnection
                    setupConnectionHeaders(urlConnection)
                    urlConnection.connectTimeout = 30000
                    urlConnection.readTimeout = 60000
                    // Following redirects by hand also covers http-to-https hops, which
                    // HttpURLConnection does not follow on its own, and logs each hop.
                    urlConnection.instanceFollowRedirects = false // 手动处理重定向

                    // Reading responseCode performs the request, so network failures throw here
                    // and are caught by the attempt's catch.
                    val responseCode = urlConnection.responseCode
                    Log.d(TAG, "HTTP响应码: $responseCode, URL: $actualUrl")

                    when (responseCode) {
                        // Since every request is a GET, 307 and 308 are treated exactly like 301,
                        // 302 and 303.
                        HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER,
                        307, // HTTP_TEMP_REDIRECT
                        308 -> { // HTTP_PERM_REDIRECT
                            val redirectUrl = urlConnection.getHeaderField("Location")
                            if (redirectUrl.isNullOrEmpty()) {
                                throw Exception("重定向URL为空")
                            }
                            Log.d(TAG, "重定向 #$redirectCount: $actualUrl -> $redirectUrl")
                            actualUrl = resolveRedirectUrl(actualUrl, redirectUrl)
                            redirectCount++
                            urlConnection.disconnect()
                        }
                        in 200..299 -> {
                            connection = urlConnection
                            break
                        }
                        else -> {
                            // Any code other than a redirect or 2xx fails the attempt; reading the
                            // error body is best-effort and yields an empty string if it fails.
                            val errorMessage = try {
                                urlConnection.errorStream?.bufferedReader()?.readText() ?: ""
                            } catch (e: Exception) {
                                ""
                            }
                            throw Exception("HTTP错误: $responseCode - $errorMessage")
                        }
                    }
                }

                // True only when ten redirects happened without reaching a 2xx response.
                if (redirectCount >= maxRedirects) {
                    throw Exception("重定向次数过多")
                }

                if (connection == null) {
                    throw Exception("连接失败")
                }

                // contentLength is -1 when the header is missing, and also when the length does
                // not fit in an Int; both cases take the estimated-progress path.
                val fileSize = connection.contentLength
                Log.d(TAG, "文件大小: $fileSize bytes, URL: $actualUrl")

                if (fileSize <= 0) {
                    Log.w(TAG, "无法获取文件大小，尝试继续下载")
                }

                val inputStream = connection.inputStream
                val outputDir = File(getExternalFilesDir(null), "downloads")
                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }

                val outputFile = File(outputDir, fileName)
                // Deletes a file left by an earlier attempt or download of the same name so that
                // no stale bytes remain.
                if (outputFile.exists()) {
                    outputFile.delete()
                }

                val outputStream = FileOutputStream(outputFile)
                val data = ByteArray(8192)
                var total: Long = 0
                var count: Int
                var lastProgress = 0

                // Runs on every attempt, so a retry builds a fresh builder and the bar restarts at
                // 0%.
                withContext(Dispatchers.Main) {
                    initNotification()
                }

                // Example: with an unknown size, 10 MiB is assumed, so after 5 MiB progress shows
                // 50 and from about 9.9 MiB on it stays capped at 99.
                val totalSize = if (fileSize > 0) fileSize.toLong() else 10 * 1024 * 1024L // 如果无法获取大小，假设为10MB

                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    
                    // With a known size of 2,000,000 bytes, reading 100,000 bytes gives (100,000 ×
                    // 100) / 2,000,000 = 5.
                    val progress = if (fileSize <= 0) {
                        // 无文件大小时，使用已下载的字节数估算进度
                        minOf((total * 100 / totalSize).toInt(), 99)
                    } else {
                        (total * 100 / fileSize).toInt()
                    }
                    
                    // 每5%更新一次进度，减少通知更新频率
                    if (progress >= lastProgress + 5 || progress == 99) {
                        // Publishes only when progress has risen 5 points past the last published
                        // value or equals 99. A chunk that jumps from 3 to 11 publishes 11, and
                        // the next threshold is 16.
                        downloadProgress = progress
                        withContext(Dispatchers.Main) {
                            updateNotification(progress)
                            downloadListener?.onProgress(progress)
                        }
                        lastProgress = progress
                        Log.d(TAG, "下载进度: $progress%, 已下载: $total bytes")
                    }

                    // Progress is computed from the bytes read before this chunk is written, so
                    // the published value can run one chunk ahead of the file.
                    outputStream.write(data, 0, count)
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()
                connection.disconnect()

                // Rejects a missing or empty file even though the stream ended without error.
                if (!outputFile.exists() || outputFile.length() == 0L) {
                    throw Exception("下载的文件无效")
                }

                Log.d(TAG, "下载完成: ${outputFile.absolutePath}, 大小: ${outputFile.length()}")

                // 清除下载参数
                currentDownloadUrl = null
                // Cleared before success is reported, so a retryDownload that arrives after
                // success does nothing.
                currentFileName = null

                withContext(Dispatchers.Main) {
                    downloadCompleteNotification()
                    downloadListener?.onSuccess(outputFile.absolutePath)
                }
                
                // 下载成功，退出重试循环
                return@withContext
                
            } catch (e: Exception) {
                // Catches every failure in the attempt, including HTTP errors, too many redirects
                // and the empty-file check.
                lastException = e
                Log.e(TAG, "下载错误 (尝试 ${retryCount + 1}/$maxRetries): ${e.message}", e)
                
                // 更新通知显示重试状态
                withContext(Dispatchers.Main) {
                    // Also shown after the third failure, until the error notification replaces
                    // it. If the first attempt fails before initNotification, the builder is null
                    // and nothing is shown.
                    updateNotificationDownloading("下载失败，正在重试... (${retryCount + 1}/$maxRetries)")
                }
                
                retryCount++
                
                if (retryCount < maxRetries) {
                    // 等待后重试
                    delay(2000L)
                }
            }
        }
        
        // 所有重试都失败了
        Log.e(TAG, "下载最终失败: ${lastException?.message}")
        // The message is built from the exception of the last attempt only.
        val errorMessage = getErrorMessage(lastException)
        withContext(Dispatchers.Main) {
            downloadErrorNotification(errorMessage)
            downloadListener?.onError(errorMessage)
        }
    }

    private fun setupConnectionHeaders(connection: HttpURLConnection) {
        connection.apply {
            // 设置User-Agent，模拟浏览器请求
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
            setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
            setRequestProperty("Accept-Encoding", "identity") // 不压缩，确保文件完整性
            setRequestProperty("Connection", "keep-alive")
            if (this is HttpsURLConnection) {
                setRequestProperty("Upgrade-Insecure-Requests", "1")
            }
        }
    }

    private fun resolveRedirectUrl(baseUrl: String, redirectUrl: String): String {
        return when {
            redirectUrl.startsWith("http://") || redirectUrl.startsWith("https://") -> redirectUrl
            redirectUrl.startsWith("/") -> {
                val url = URL(baseUrl)
                "${url.protocol}://${url.host}${if (url.port > 0 && url.port != 80 && url.port != 443) ":${url.port}" else ""}$redirectUrl"
            }
            else -> {
                val lastSlash = baseUrl.lastIndexOf('/')
                if (lastSlash > 0) {
                    "${baseUrl.substring(0, lastSlash + 1)}$redirectUrl"
                } else {
                    "$baseUrl/$redirectUrl"
                }
            }
        }
    }

    /**
     * The three specific network exceptions are IOException subclasses, so they must be matched
     * before the IOException branch. A null exception falls through to the else branch as "未知错误".
     */
    private fun getErrorMessage(e: Exception?): String {
        return when (e) {
            is java.net.SocketTimeoutException -> "网络连接超时，请检查网络后重试"
            is java.net.ConnectException -> "无法连接到服务器，请检查网络连接"
            is java.net.UnknownHostException -> "无法解析服务器地址，请检查网络连接"
            is java.io.IOException -> "网络传输错误: ${e.message}"
            else -> "下载失败: ${e?.message ?: "未知错误"}"
        }
    }

    // 更新下载中通知
    private fun updateNotificationDownloading(message: String) {
        notificationBuilder?.apply {
            setContentText(message)
            // The indeterminate flag makes the bar animate instead of showing downloadProgress
            // during a retry.
            setProgress(100, downloadProgress, true)
        }
        notificationBuilder?.let { notificationManager?.notify(DOWNLOAD_NOTIFICATION_ID, it.build()) }
    }

    private fun initNotification() {
        // Ongoing, so the user cannot dismiss it until the completion or error helper clears the
        // flag.
        notificationBuilder = NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(com.example.mydaba.R.drawable.ic_launcher_foreground)
            .setContentTitle("应用更新")
            .setContentText("开始下载...")
            .setProgress(100, 0, false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            
        notificationBuilder?.let { notificationManager?.notify(DOWNLOAD_NOTIFICATION_ID, it.build()) }
    }

    private fun updateNotification(progress: Int) {
        notificationBuilder?.apply {
            setContentText("正在下载: $progress%")
            setProgress(100, progress, false)
        }
        notificationBuilder?.let { notificationManager?.notify(DOWNLOAD_NOTIFICATION_ID, it.build()) }
    }

    private fun downloadCompleteNotification() {
        notificationBuilder?.apply {
            setContentText("下载完成")
            setProgress(100, 100, false)
            setOngoing(false)
        }
        notificationBuilder?.let { notificationManager?.notify(DOWNLOAD_NOTIFICATION_ID, it.build()) }
    }

    private fun downloadErrorNotification(errorMessage: String = "下载失败") {
        notificationBuilder?.apply {
            setContentText(errorMessage)
            // A max of 0 removes the progress bar from the error notification.
            setProgress(0, 0, false)
            setOngoing(false)
        }
        notificationBuilder?.let { notificationManager?.notify(DOWNLOAD_NOTIFICATION_ID, it.build()) }
    }

    fun canInstallPackages(context: Context): Boolean {
        // Checks the unknown-sources permission through the caller's context; installApk itself
        // does not check it.
        return context.packageManager.canRequestPackageInstalls()
    }

    fun getInstallSettingsIntent(context: Context): Intent {
        // Opens the settings page for this package only; NEW_TASK lets a non-activity context
        // start it.
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    fun installApk(context: Context, filePath: String) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(TAG, "APK file not found: $filePath")
                downloadListener?.onError("APK文件不存在")
                return
            }
            
            // The authority is built from the package name, and getUriForFile throws if the file
            // is outside the provider's configured paths; the catch below reports that through
            // onError.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            Log.d(TAG, "Installing APK from URI: $uri")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without file access of
                // its own.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                Log.d(TAG, "Install intent started successfully")
            } else {
                Log.e(TAG, "No app found to handle install intent")
                downloadListener?.onError("没有找到安装应用")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Install error: ${e.message}", e)
            downloadListener?.onError("安装失败: ${e.message}")
        }
    }
}
