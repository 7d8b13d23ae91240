/*
 * Turns throwables and app failures into AppError variants, logs them, and throttles how often
 * each variant is shown. handleError and the coroutine handler classify raw throwables, while the
 * handleSync/Database/Auth helpers build a variant directly; all of these pass through showError.
 * Only variants that clear the throttle reach the user: sync errors are forwarded to
 * SyncStateManager, and a Toast is shown only when a Context is given. The throttle state lives in
 * two concurrent maps shared by every caller, and clearErrorCounts is the only thing that resets
 * them.
 */
package com.example.mydaba.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.example.mydaba.supabase.SyncStateManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 统一错误处理器
 * 
 * 功能:
 * - 集中处理未捕获的协程异常
 * - 统一错误分类和消息
 * - 错误日志记录
 * - 防止错误提示轰炸
 */
object ErrorHandler {
    private const val TAG = "ErrorHandler"
    /**
     * The coroutines run on Dispatchers.Main, so a Toast requested from a background thread is
     * still created on the main thread. With SupervisorJob, one failed launch does not cancel the
     * scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // 错误缓存，防止重复错误提示
    private val errorCounts = ConcurrentHashMap<String, Int>()
    /**
     * Both maps are keyed by variant name, not by message. They record the last time each variant
     * was shown and how many times it has been shown since the last clear.
     */
    private val lastErrorTime = ConcurrentHashMap<String, Long>()
    private const val MAX_ERROR_COUNT = 3
    private const val ERROR_COOLDOWN_MS = 5000L
    
    /**
     * Uncaught coroutine exceptions go through handleError with no Context, so they are logged and
     * throttled but never shown as a Toast.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Uncaught coroutine exception", exception)
        handleError(exception)
    }
    
    /**
     * 错误类型定义
     */
    sealed class AppError {
        /**
         * Each variant's simple class name becomes the throttle key, so every NetworkError shares
         * one budget whatever its message says.
         */
        data class NetworkError(val message: String, val originalException: Exception? = null) : AppError()
        data class SyncError(val message: String, val entityType: String? = null, val entityId: String? = null, val originalException: Exception? = null) : AppError()
        data class DatabaseError(val message: String, val operation: String? = null, val originalException: Exception? = null) : AppError()
        data class AuthError(val message: String, val originalException: Exception? = null) : AppError()
        data class ValidationError(val message: String, val field: String? = null) : AppError()
        data class UnknownError(val message: String, val originalException: Exception? = null) : AppError()
    }
    
    /**
     * 处理通用错误
     * @param throwable 异常
     * @param context 可选的上下文，提供时显示 Toast
     */
    fun handleError(throwable: Throwable, context: Context? = null) {
        Log.e(TAG, "Handling error: ${throwable.message}", throwable)
        
        // The three specific exceptions are IOException subclasses, so they must be checked before
        // the IOException branch or they would fall into it. A Throwable that is not an Exception
        // keeps null as its originalException.
        val error = when (throwable) {
            is SocketTimeoutException -> AppError.NetworkError("网络连接超时，请检查网络后重试", throwable)
            is UnknownHostException -> AppError.NetworkError("无法连接到服务器，请检查网络连接", throwable)
            is ConnectException -> AppError.NetworkError("网络连接失败，请检查网络设置", throwable)
            is IOException -> AppError.NetworkError("网络传输错误: ${throwable.message}", throwable)
            else -> AppError.UnknownError(throwable.message ?: "发生未知错误", throwable as? Exception)
        }
        
        showError(error, context)
    }
    
    /**
     * 带节流的错误显示
     */
    private fun showError(error: AppError, context: Context?) {
        val errorKey = error::class.simpleName ?: "UnknownError"
        val now = System.currentTimeMillis()
        val lastTime = lastErrorTime[errorKey] ?: 0L
        val count = errorCounts[errorKey] ?: 0
        
        // 检查是否需要节流
        if (now - lastTime < ERROR_COOLDOWN_MS && count >= MAX_ERROR_COUNT) {
            Log.d(TAG, "Error suppressed due to rate limiting: $errorKey")
            return
        }
        
        // 更新计数
        errorCounts[errorKey] = count + 1
        lastErrorTime[errorKey] = now
        
        // 生成提示消息
        val displayMessage = when (error) {
            is AppError.NetworkError -> error.message
            is AppError.SyncError -> "同步失败: ${error.message}"
            is AppError.DatabaseError -> "数据库错误: ${error.message}"
            is AppError.AuthError -> error.message
            is AppError.ValidationError -> error.message
            is AppError.UnknownError -> error.message
        }
        
        // 通过 SyncStateManager 通知同步错误
        if (error is AppError.SyncError) {
            // Only sync errors that pass the throttle reach SyncStateManager, and they arrive with
            // the "同步失败: " prefix.
            SyncStateManager.notifySyncError(displayMessage)
        }
        
        // 显示Toast（如果提供了context）
        if (context != null) {
            scope.launch {
                Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * 处理同步错误
     * @param message 错误消息
     * @param entityType 实体类型
     * @param entityId 实体ID
     * @param exception 原始异常
     */
    fun handleSyncError(
        message: String, 
        entityType: String? = null, 
        entityId: String? = null, 
        exception: Exception? = null
    ) {
        Log.e(TAG, "Sync error: $message, entity: $entityType/$entityId", exception)
        // These helpers pass a null Context, so they never show a Toast. Their effects are the log
        // entry, the throttle update and, for sync errors only, the SyncStateManager notice.
        showError(AppError.SyncError(message, entityType, entityId, exception), null)
    }
    
    /**
     * 处理数据库错误
     * @param message 错误消息
     * @param operation 操作类型
     * @param exception 原始异常
     */
    fun handleDatabaseError(message: String, operation: String? = null, exception: Exception? = null) {
        Log.e(TAG, "Database error: $message, operation: $operation", exception)
        showError(AppError.DatabaseError(message, operation, exception), null)
    }
    
    /**
     * 处理认证错误
     */
    fun handleAuthError(message: String, exception: Exception? = null) {
        Log.e(TAG, "Auth error: $message", exception)
        showError(AppError.AuthError(message, exception), null)
    }
    
    /**
     * 获取错误消息
     */
    fun getErrorMessage(throwable: Throwable): String {
        // The branch order matches handleError, but these messages are shorter and omit the
        // exception's own message for network cases.
        return when (throwable) {
            is SocketTimeoutException -> "网络连接超时"
            is UnknownHostException -> "无法连接到服务器"
            is ConnectException -> "网络连接失败"
            is IOException -> "网络传输错误"
            else -> throwable.message ?: "发生未知错误"
        }
    }
    
    /**
     * 清除错误计数
     */
    fun clearErrorCounts() {
        errorCounts.clear()
        lastErrorTime.clear()
    }
    
    /**
     * 检查是否为网络错误
     */
    fun isNetworkError(throwable: Throwable): Boolean {
        // Each of the listed types is an IOException, so this returns true for any IOException.
        return throwable is SocketTimeoutException ||
               throwable is UnknownHostException ||
               throwable is ConnectException ||
               throwable is IOException
    }
}
