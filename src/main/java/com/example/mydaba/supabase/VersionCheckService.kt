/*
 * Checks for a newer app build by querying an app_versions REST endpoint and comparing the
 * returned version code with AppVersion.VERSION_CODE, keeping state in one SharedPreferences file.
 * Each public entry point calls init first, so prefs is bound before any read or write.
 * checkForUpdates returns the cached update while the last check is under 24 hours old; otherwise
 * it fetches, stores any update found and records the check time. A remind-later deadline, written
 * by setRemindLater and removed by clearRemindLater, makes checkForUpdatesSilent and
 * shouldShowUpdateDialog back off for four hours.
 */
package com.example.mydaba.supabase

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.mydaba.utils.AppVersion
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * APP版本检测服务
 * 从Supabase数据库获取最新版本信息,支持缓存
 */
object VersionCheckService {

    private const val TAG = "VersionCheckService"

    // 缓存相关常量
    private const val PREFS_NAME = "version_check_prefs"
    /**
     * Both timestamps are absolute epoch milliseconds: last_check_time is when a network check
     * last returned without throwing, and remind_later_time is a deadline, not a duration.
     */
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    private const val KEY_CACHED_VERSION = "cached_version_info"
    private const val KEY_REMIND_LATER_TIME = "remind_later_time"
    /**
     * 24*60*60 is 86,400 and the trailing 1000L makes the product the Long 86,400,000.
     */
    private const val CACHE_DURATION_MS = 24 * 60 * 60 * 1000L // 24小时
    /**
     * 14,400,000 ms; setRemindLater adds this to the current time.
     */
    private const val REMIND_LATER_DURATION_MS = 4 * 60 * 60 * 1000L // 稍后提醒: 4小时

    private val gson = Gson()
    /**
     * Stays null until init runs. Every access goes through ?., so before init the getters return
     * 0 or null and writes do nothing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * 版本信息数据类
     */
    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val fileSize: Long? = null,
        val updateLog: String,
        val forceUpdate: Boolean = false,
        val createdAt: String? = null
    )

    /**
     * 数据库响应数据类
     */
    data class VersionResponse(
        val id: String? = null,
        val version_code: Int,
        val version_name: String,
        val file_path: String,
        val file_size: Long? = null,
        val update_log: String? = null,
        val force_update: Boolean? = null,
        val is_active: Boolean? = null,
        val created_at: String? = null
    ) {
        /**
         * A missing update_log becomes "" and a missing force_update becomes false. file_path is
         * copied unchanged, and fetchVersionFromServer turns it into a full URL afterwards.
         */
        fun toVersionInfo(): VersionInfo {
            return VersionInfo(
                versionCode = version_code,
                versionName = version_name,
                downloadUrl = file_path,
                fileSize = file_size,
                updateLog = update_log ?: "",
                forceUpdate = force_update ?: false,
                createdAt = created_at
            )
        }
    }

    /**
     * 版本检测结果
     */
    sealed class VersionCheckResult {
        data class UpdateAvailable(val versionInfo: VersionInfo) : VersionCheckResult()
        object NoUpdate : VersionCheckResult()
        /**
         * Carries either the HTTP error body or an exception message.
         */
        data class Error(val message: String) : VersionCheckResult()
    }

    /**
     * 缓存的版本信息(包含缓存时间)
     */
    private data class CachedVersionData(
        val versionInfo: VersionInfo,
        val cachedAt: Long
    )

    /**
     * 初始化服务(需要在使用前调用)
     */
    fun init(context: Context) {
        /**
         * Opens the same named file on every call, so calling init repeatedly only rebinds the
         * field.
         */
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 检查APP更新
     * @param context Application Context
     * @param forceRefresh 是否强制刷新(忽略缓存)
     * @return VersionCheckResult 检测结果
     */
    suspend fun checkForUpdates(context: Context, forceRefresh: Boolean = false): VersionCheckResult =
        withContext(Dispatchers.IO) {
            init(context)

            // The cached entry is compared again with the current version code. An update cached
            // at code 12 reads as NoUpdate once the app itself is at 12 or higher.
            val cachedResult = getCachedVersionInfo()
            val lastCheckTime = getLastCheckTime()
            // The same now is used for the freshness test and is saved as the check time. For
            // example, a check 10 hours ago gives 36,000,000, which is under 86,400,000, so the
            // cache is used if it exists.
            val now = System.currentTimeMillis()

            // 如果不是强制刷新,且缓存未过期,使用缓存
            if (!forceRefresh && cachedResult != null && (now - lastCheckTime) < CACHE_DURATION_MS) {
                Log.d(TAG, "Using cached version info")
                return@withContext cachedResult
            }

            // 缓存过期或强制刷新,从网络获取
            return@withContext try {
                // A non-2xx status comes back as an Error value. Only I/O, timeout or URL failures
                // throw and reach the catch below.
                val result = fetchVersionFromServer(context)

                // 更新缓存和检测时间
                if (result is VersionCheckResult.UpdateAvailable) {
                    // NoUpdate and Error results leave the previously cached entry untouched.
                    cacheVersionInfo(result)
                }
                // Recorded for every result that returned, including an Error from an HTTP status.
                saveLastCheckTime(now)

                result
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check for updates: ${e.message}")
                // 如果有缓存,使用缓存
                if (cachedResult != null) {
                    Log.d(TAG, "Using cached version info due to error")
                    cachedResult
                } else {
                    // Falls back to a fixed text when the exception message is null.
                    VersionCheckResult.Error(e.message ?: "未知错误")
                }
            }
        }

    /**
     * 静默检测更新
     * 如果用户点击"稍后提醒",则在提醒时间前不检测
     */
    suspend fun checkForUpdatesSilent(context: Context): VersionCheckResult {
        init(context)

        // 0 means no deadline is set, because the key is missing or was cleared.
        val remindLaterTime = getRemindLaterTime()
        val now = System.currentTimeMillis()

        // 如果用户选择了"稍后提醒",且未到提醒时间,不检测
        if (remindLaterTime > 0 && now < remindLaterTime) {
            // If the deadline was set at time t, any call before t + 4 h returns NoUpdate at once,
            // with no cache read or network call.
            Log.d(TAG, "User chose to be reminded later, skipping check")
            return VersionCheckResult.NoUpdate
        }

        // 使用24小时缓存检测
        return checkForUpdates(context, forceRefresh = false)
    }

    /**
     * 检查是否应该显示更新对话框
     */
    fun shouldShowUpdateDialog(context: Context): Boolean {
        // Never touches the network. The answer depends only on the remind-later deadline and on
        // what an earlier checkForUpdates cached.
        init(context)

        val remindLaterTime = getRemindLaterTime()
        val now = System.currentTimeMillis()

        // 如果用户选择了"稍后提醒",且未到提醒时间,不显示
        if (remindLaterTime > 0 && now < remindLaterTime) {
            return false
        }

        // 检查是否有缓存的可用版本
        val cached = getCachedVersionInfo()
        // True only when a cached entry exists and its code is above the running app's code.
        return cached is VersionCheckResult.UpdateAvailable
    }

    /**
     * 用户选择"稍后提醒"
     */
    fun setRemindLater(context: Context) {
        init(context)
        val remindTime = System.currentTimeMillis() + REMIND_LATER_DURATION_MS
        prefs?.edit()?.putLong(KEY_REMIND_LATER_TIME, remindTime)?.apply()
        Log.d(TAG, "Remind later set for ${Date(remindTime)}")
    }

    /**
     * 清除"稍后提醒"状态
     */
    fun clearRemindLater(context: Context) {
        init(context)
        // Once the key is removed, getRemindLaterTime returns its default of 0 and the gates open
        // again.
        prefs?.edit()?.remove(KEY_REMIND_LATER_TIME)?.apply()
    }

    /**
     * 从Supabase服务器获取版本信息
     */
    private suspend fun fetchVersionFromServer(context: Context): VersionCheckResult =
        withContext(Dispatchers.IO) {
            try {
                // The base URL can be overridden by a system property. Trailing slashes are
                // trimmed so the paths joined below get a single slash.
                val supabaseUrl = (System.getProperty("supabase.url") ?: "https://app-backend.example").trimEnd('/')
                val supabaseKey = "YOUR_SUPABASE_KEY"

                // This PostgREST query keeps only active rows, sorts by version_code in descending
                // order and limits the result to one, so the first parsed entry is the highest
                // active version.
                val requestUrl = URL("$supabaseUrl/rest/v1/app_versions?select=*&is_active=eq.true&order=version_code.desc&limit=1")
                val connection = requestUrl.openConnection() as HttpURLConnection

                connection.apply {
                    requestMethod = "GET"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("apikey", supabaseKey)
                    setRequestProperty("User-Agent", "MydabaApp/1.13")
                    doInput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                // Reading responseCode sends the request.
                val responseCode = connection.responseCode
                if (responseCode in 200..299) {
                    val inputStream = connection.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    // use closes the reader after the whole body is read.
                    val responseText = bufferedReader.use { it.readText() }
                    connection.disconnect()

                    // A body that fails to parse becomes an empty list and then NoUpdate, not
                    // Error.
                    val versionList = parseVersionResponse(responseText)
                    if (versionList.isNotEmpty()) {
                        val latestVersion = versionList.first()

                        // 确保下载URL使用 HTTPS 协议
                        val fixedDownloadUrl = latestVersion.downloadUrl.let { url ->
                            when {
                                url.startsWith("http://") -> url.replace("http://", "https://")
                                url.startsWith("https://") -> url
                                // Relative paths point into public storage: "/apk/a.apk" becomes
                                // base + "/storage/v1/object/public/apk/a.apk", and "apk/a.apk"
                                // gets the separating slash added.
                                url.startsWith("/") -> "$supabaseUrl/storage/v1/object/public$url"
                                else -> "$supabaseUrl/storage/v1/object/public/$url"
                            }
                        }

                        val fixedVersion = latestVersion.copy(downloadUrl = fixedDownloadUrl)
                        val currentVersionCode = AppVersion.VERSION_CODE

                        // Only a strictly higher code than the app's own counts as an update; an
                        // equal code is NoUpdate.
                        if (fixedVersion.versionCode > currentVersionCode) {
                            VersionCheckResult.UpdateAvailable(fixedVersion)
                        } else {
                            VersionCheckResult.NoUpdate
                        }
                    } else {
                        VersionCheckResult.NoUpdate
                    }
                } else {
                    // Uses the server's error body when there is one, or else a message holding
                    // the status code.
                    val errorMessage = connection.errorStream?.let {
                        BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
                    } ?: "HTTP错误: $responseCode"
                    connection.disconnect()
                    VersionCheckResult.Error(errorMessage)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching version: ${e.message}", e)
                // Rethrown so that checkForUpdates can fall back to the cached update.
                throw e
            }
        }

    /**
     * 解析版本响应数据
     */
    private fun parseVersionResponse(response: String): List<VersionInfo> {
        return try {
            // The anonymous TypeToken subclass keeps the generic List<VersionResponse> type that
            // erasure would otherwise lose, so Gson builds VersionResponse elements.
            val listType = object : TypeToken<List<VersionResponse>>() {}.type
            val listData: List<VersionResponse> = gson.fromJson(response, listType)
            listData.map { it.toVersionInfo() }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing version response: ${e.message}")
            // Any malformed JSON gives an empty list, which callers treat as no update.
            emptyList()
        }
    }

    /**
     * 获取缓存的版本信息
     */
    private fun getCachedVersionInfo(): VersionCheckResult? {
        return try {
            val cachedJson = prefs?.getString(KEY_CACHED_VERSION, null)
            if (cachedJson != null) {
                val type = object : TypeToken<CachedVersionData>() {}.type
                val cachedData: CachedVersionData = gson.fromJson(cachedJson, type)
                // 检查是否有新版本
                val currentVersionCode = AppVersion.VERSION_CODE
                // Uses the same cutoff as the network path, so a cached entry stops counting
                // as an update once the code is no longer above it.
                if (cachedData.versionInfo.versionCode > currentVersionCode) {
                    VersionCheckResult.UpdateAvailable(cachedData.versionInfo)
                } else {
                    VersionCheckResult.NoUpdate
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Unreadable or corrupt cached JSON counts as having no cache, so the caller goes to
            // the network.
            null
        }
    }

    /**
     * 缓存版本信息
     */
    private fun cacheVersionInfo(result: VersionCheckResult.UpdateAvailable) {
        try {
            val cachedData = CachedVersionData(
                versionInfo = result.versionInfo,
                cachedAt = System.currentTimeMillis()
            )
            val json = gson.toJson(cachedData)
            // apply writes asynchronously; a later read in the same process already sees the new
            // value.
            prefs?.edit()?.putString(KEY_CACHED_VERSION, json)?.apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error caching version info: ${e.message}")
        }
    }

    /**
     * 获取上次检测时间
     */
    private fun getLastCheckTime(): Long {
        // The default 0 makes the first check look expired, because now minus 0 is far above 24
        // hours.
        return prefs?.getLong(KEY_LAST_CHECK_TIME, 0) ?: 0
    }

    /**
     * 保存检测时间
     */
    private fun saveLastCheckTime(time: Long) {
        prefs?.edit()?.putLong(KEY_LAST_CHECK_TIME, time)?.apply()
    }

    /**
     * 获取稍后提醒时间
     */
    private fun getRemindLaterTime(): Long {
        return prefs?.getLong(KEY_REMIND_LATER_TIME, 0) ?: 0
    }

    /**
     * 比较版本号
     */
    fun compareVersions(version1: String, version2: String): Int {
        // Compares dotted names number by number. Parts that are not numbers count as 0, and
        // missing trailing parts also count as 0. For example, "1.2" vs "1.2.0" gives 0, "1.10" vs
        // "1.9" gives 1, and "1.a" vs "1.0" gives 0.
        val parts1 = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = version2.split(".").map { it.toIntOrNull() ?: 0 }

        val maxLength = maxOf(parts1.size, parts2.size)

        // Returns at the first position that differs, so later parts are never looked at.
        for (i in 0 until maxLength) {
            val num1 = if (i < parts1.size) parts1[i] else 0
            val num2 = if (i < parts2.size) parts2[i] else 0

            when {
                num1 > num2 -> return 1
                num1 < num2 -> return -1
            }
        }

        return 0
    }

    /**
     * 格式化版本信息用于显示
     */
    fun formatVersionInfo(info: VersionInfo): String {
        // The version line always appears. The changelog, size and force-update sections are added
        // only when present, each after a blank line.
        val sb = StringBuilder()
        sb.appendLine("版本: ${info.versionName} (${info.versionCode})")
        if (info.updateLog.isNotBlank()) {
            sb.appendLine()
            sb.appendLine("更新内容:")
            sb.appendLine(info.updateLog)
        }
        info.fileSize?.let {
            sb.appendLine()
            sb.appendLine("文件大小: ${formatFileSize(it)}")
        }
        if (info.forceUpdate) {
            sb.appendLine()
            sb.appendLine("⚠️ 此版本为强制更新，请尽快升级")
        }
        return sb.toString()
    }

    private fun formatFileSize(bytes: Long): String {
        return when {
            // The thresholds use powers of 1024: 1,572,864 bytes gives "1.50 MB", 2,048 gives
            // "2.00 KB" and 500 gives "500 B".
            bytes >= 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.2f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * 获取当前应用版本信息
     */
    fun getCurrentVersionInfo(): Pair<Int, String> {
        // Both values come from AppVersion, the same code the update checks compare against.
        return Pair(AppVersion.VERSION_CODE, AppVersion.VERSION_NAME)
    }
}
