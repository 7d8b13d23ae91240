/*
 * Registers an account by posting the email, the password and a full_name metadata field to the
 * auth signup endpoint, and returns an AuthResult. It follows the same path as the login request:
 * validate, build an escaped JSON body, call makeRequest, decode AuthResponse, and store tokens in
 * UserManager only when all three token fields are present. On failure it returns fixed messages
 * and, unlike login, prints nothing.
 */
package com.example.mydaba.supabase

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.serialization.json.JsonPrimitive

/**
 * 邮箱注册实现
 *
 * 功能：
 * 1. 向Supabase Auth发送注册请求
 * 2. 支持设置用户显示名称
 * 3. 处理各种验证和错误情况
 * 4. 注册成功后自动保存用户信息
 *
 * @param email 用户邮箱地址
 * @param password 用户密码 (至少6位)
 * @param displayName 用户显示名称
 * @return 注册结果 (Success包含用户信息，Error包含错误信息)
 */
internal suspend fun RestAuthService.signupEmailRequest(
    email: String,
    password: String,
    displayName: String
): AuthResult {
    return try {
        // 基础输入验证
        if (!email.contains("@")) {
            return AuthResult.Error("邮箱格式无效")
        }

        // Short passwords are rejected locally: "12345" fails and "123456" passes.
        if (password.length < 6) {
            return AuthResult.Error("密码长度至少6位")
        }

        // 构建注册URL和请求体（字段值经过JSON转义）
        val url = URL("$baseUrl${authPath}signup")
        // trimIndent removes the shared indentation, and JsonPrimitive quotes and escapes each
        // value, so displayName goes out as options.data.full_name.
        val body = """
                    {
                        "email": ${JsonPrimitive(email)},
                        "password": ${JsonPrimitive(password)},
                        "options": {
                            "data": {
                                "full_name": ${JsonPrimitive(displayName)}
                            }
                        }
                    }
                """.trimIndent()

        // 日志中隐藏密码
        println("发起注册请求: URL=$url, Body=${body.replace(JsonPrimitive(password).toString(), "\"***\"")}")

        val response = makeRequest(url, body)
        println("注册请求响应: 成功=${response.isSuccess}, 状态码=${response.statusCode}, 错误=${response.error}")

        return if (response.isSuccess) {
            // userId becomes an empty string when no user object comes back, and displayName
            // always comes from the argument, not from server metadata.
            try {
                // 解析注册响应数据
                val authResponse = json.decodeFromString<AuthResponse>(response.data!!)

                // 构建用户信息对象
                val userInfo = UserInfo(
                    userId = authResponse.user?.id ?: "",
                    email = authResponse.user?.email ?: email,
                    displayName = displayName
                )

                // 保存用户信息到UserManager
                if (authResponse.access_token != null &&
                    authResponse.refresh_token != null &&
                    authResponse.expires_in != null) {

                    // When a token field is missing, the session is not saved, yet the caller
                    // still gets Success with this UserInfo.
                    UserManager.setUser(
                        userInfo = userInfo,
                        accessToken = authResponse.access_token,
                        refreshToken = authResponse.refresh_token,
                        expiresIn = authResponse.expires_in.toInt()
                    )

                    println("用户信息保存成功: ${userInfo.userId}, ${userInfo.email}")
                }

                AuthResult.Success(userInfo)
            } catch (e: Exception) {
                AuthResult.Error("解析响应失败: ${e.message}")
            }
        } else {
            AuthResult.Error(response.error ?: "注册失败")
        }
    } catch (e: SocketTimeoutException) {
        // These handlers drop the exception detail; only the generic Exception case includes
        // e.message.
        AuthResult.Error("连接超时，请检查网络连接")
    } catch (e: ConnectException) {
        AuthResult.Error("无法连接到服务器，请检查网络连接")
    } catch (e: UnknownHostException) {
        AuthResult.Error("无法解析域名，请检查网络连接")
    } catch (e: Exception) {
        AuthResult.Error("网络错误: ${e.message}")
    }
}
