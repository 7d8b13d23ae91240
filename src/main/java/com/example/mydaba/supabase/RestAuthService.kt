/*
 * Talks to the Supabase Auth REST endpoints over HttpURLConnection. makeRequest sends a JSON body
 * on the IO dispatcher and folds the reply into an HttpResult; refreshToken uses it to trade the
 * stored refresh token for new tokens. Replies decode with a lenient Json into AuthResponse, whose
 * nullable fields let missing keys decode without error. Tokens come from UserManager and go back
 * to it, so a refresh needs a token stored earlier.
 */
package com.example.mydaba.supabase

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed class AuthResult {
    data class Success(val user: UserInfo) : AuthResult()
    data class Error(val message: String) : AuthResult()
}

/**
 * Supabase Auth 的令牌响应，属性名与 JSON 键一致
 */
@Serializable
data class AuthResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val expires_in: Long? = null,
    val user: SupabaseUser? = null
)

/**
 * 基于 REST API 的 Supabase Auth 服务（登录、注册见 LoginEmailRequest / SignupEmailRequest）
 */
class RestAuthService {
    // Read from the supabase.url system property, trailing slashes removed
    val baseUrl: String = (System.getProperty("supabase.url") ?: "https://myproject.supabase.example").trimEnd('/')
    /**
     * Appended directly to baseUrl, whose trailing slashes are removed, so URLs come out with one
     * slash, e.g. .../auth/v1/token.
     */
    val authPath = "/auth/v1/"
    val json = Json { ignoreUnknownKeys = true }

    /**
     * data holds the body on a 2xx reply and error holds the message otherwise; exactly one of
     * them is non-null.
     */
    data class HttpResult(val isSuccess: Boolean, val statusCode: Int, val data: String?, val error: String?)

    /**
     * 在 IO 线程发送 JSON 请求；非 2xx 时 error 为服务器给出的消息
     */
    suspend fun makeRequest(url: URL, body: String, method: String = "POST", bearer: String? = null): HttpResult =
        withContext(Dispatchers.IO) {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                // Set only when a token is passed; the refresh request sends no bearer.
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            OutputStreamWriter(conn.outputStream).use { it.write(body) }
            val code = conn.responseCode
            if (code in 200..299) {
                HttpResult(true, code, conn.inputStream.bufferedReader().readText(), null)
            } else {
                // errorStream can be null, and then the text is empty.
                val text = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                // Takes the first of msg, error_description, message and error that holds a JSON
                // string. For example, {"error":"invalid_grant","error_description":"Invalid"}
                // yields "Invalid". A body that is not a JSON object, or an array or object under
                // one of the keys, throws and gives null.
                val message = runCatching {
                    val obj = json.parseToJsonElement(text).jsonObject
                    listOf("msg", "error_description", "message", "error")
                        .firstNotNullOfOrNull { obj[it]?.jsonPrimitive?.contentOrNull }
                }.getOrNull()
                // The fallback keeps the status and the raw body, e.g. "HTTP 502: Bad Gateway".
                HttpResult(false, code, null, message ?: "HTTP $code: $text")
            }
        }

    /**
     * 用刷新令牌换取新的访问令牌，并保存到 UserManager
     */
    suspend fun refreshToken(): Boolean {
        val refreshToken = UserManager.getRefreshToken() ?: return false
        return try {
            val response = makeRequest(
                URL("$baseUrl${authPath}token?grant_type=refresh_token"),
                """{"refresh_token":${JsonPrimitive(refreshToken)}}"""
            )
            val auth = response.data?.let { json.decodeFromString<AuthResponse>(it) }
            // All three fields are required. On a non-2xx reply data is null, so auth is null and
            // the server message is logged.
            if (auth?.access_token == null || auth.refresh_token == null || auth.expires_in == null) {
                println("刷新令牌失败: ${response.error}")
                return false
            }
            UserManager.updateToken(auth.access_token, auth.refresh_token, auth.expires_in.toInt())
            true
        } catch (e: Exception) {
            println("刷新令牌异常: ${e.message}")
            false
        }
    }
}
