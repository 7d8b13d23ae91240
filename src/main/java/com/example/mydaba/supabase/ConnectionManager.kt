/*
 * Retries a suspending operation with linearly growing pauses, and offers a switch that turns off
 * HTTP keep-alive for the whole process.
 */
package com.example.mydaba.supabase

import kotlinx.coroutines.delay

/**
 * 网络请求重试：失败后按 1s、2s 递增等待，最多尝试 3 次
 */
object ConnectionManager {
    /**
     * This counts attempts, not retries: the operation runs at most three times.
     */
    private const val MAX_ATTEMPTS = 3
    private const val BASE_DELAY_MS = 1000L

    suspend fun <T> executeWithRetry(
        operation: suspend () -> T,
        onFailure: (attempt: Int, exception: Exception) -> Unit
    ): Result<T> {
        var lastError: Exception? = null
        for (attempt in 1..MAX_ATTEMPTS) {
            try {
                return Result.success(operation())
            } catch (e: Exception) {
                lastError = e
                onFailure(attempt, e)
                // It waits 1000 ms after the first failure and 2000 ms after the second. The third
                // failure returns at once, so at most 3 s of waiting is added.
                if (attempt < MAX_ATTEMPTS) delay(BASE_DELAY_MS * attempt)
            }
        }
        // Reached only after every attempt threw, so lastError is set. The caller gets the last
        // exception, having already seen all three through onFailure.
        return Result.failure(lastError!!)
    }

    /**
     * 连接失败后调用。HttpURLConnection 每次请求新建连接，不保留可复用的连接，
     * 因此这里只需清除系统的 keep-alive 复用，让下一次请求重新建立连接。
     */
    fun forceRefreshConnection() {
        // This is a JVM-wide system property, so it affects every later HttpURLConnection in the
        // process, not only the caller's.
        System.setProperty("http.keepAlive", "false")
    }
}
