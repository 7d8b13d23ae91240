/*
 * Signs a user in with email and password by posting to the auth token endpoint with
 * grant_type=password, and turns every outcome into an AuthResult. Input is checked, an escaped
 * JSON body is sent through the receiver's makeRequest, and a successful reply is decoded with the
 * receiver's json into AuthResponse and mapped to UserInfo. Tokens reach UserManager only when all
 * three token fields are present.
 */
package com.example.mydaba.supabase

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * 邮箱登录实现
 *
 * 功能：
 * 1. 向Supabase Auth发送请求进行身份验证
 * 2. 使用grant_type=password进行邮箱密码登录
 * 3. 登录成功后保存用户信息和令牌到UserManager
 * 4. 处理各种网络异常和服务器错误
 * 5. 提供详细的错误信息反馈
 *
 * @param email 用户邮箱地址
 * @param password 用户密码
 * @return 登录结果 (Success包含用户信息，Error包含错误信息)
 */
internal suspend fun RestAuthService.loginEmailRequest(email: String, password: String): AuthResult {
    return try {
        // 基础输入验证
        if (!email.contains("@")) {
            // Only checks that an @ appears anywhere, so a value like "@x" passes.
            return AuthResult.Error("邮箱格式无效")
        }

        if (password.isEmpty()) {
            return AuthResult.Error("密码不能为空")
        }

        // 构建登录URL和请求体（字段值经过JSON转义）
        val url = URL("$baseUrl${authPath}token?grant_type=password")
        // JsonPrimitive renders each value as a quoted, escaped JSON string, so quotes or
        // backslashes in the password cannot break the body.
        val body = """{"email":${JsonPrimitive(email)},"password":${JsonPrimitive(password)}}"""

        println("发起登录请求: URL=$url")
        // 日志中隐藏密码
        println("请求体: ${body.replace(JsonPrimitive(password).toString(), "\"***\"")}")

        val response = makeRequest(url, body)
        println("登录请求响应: 成功=${response.isSuccess}, 状态码=${response.statusCode}, 错误=${response.error}")

        // Decoding runs in an inner try, so a null response.data (through !!) or malformed JSON
        // gives a parse error rather than reaching the outer network handlers.
        return if (response.isSuccess) {
            try {
                // 解析登录响应数据
                val authResponse = json.decodeFromString<AuthResponse>(response.data!!)

                // 构建用户信息对象
                val userInfo = UserInfo(
                    userId = authResponse.user?.id ?: authResponse.access_token ?: "",
                    email = authResponse.user?.email ?: email,
                    displayName = authResponse.user?.user_metadata?.get("full_name")?.jsonPrimitive
                        ?.content ?: authResponse.user?.email?.substringBefore("@") ?: email.substringBefore("@")
                )

                // 保存用户信息到UserManager
                if (authResponse.access_token != null &&
                    authResponse.refresh_token != null &&
                    authResponse.expires_in != null) {

                    // If any token field is null, nothing is stored here, but Success is still
                    // returned below.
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
                println("解析登录响应失败: ${e.message}")
                AuthResult.Error("解析响应失败: ${e.message}")
            }
        } else {
            val errorMsg = response.error ?: "登录失败"
            println("登录失败: $errorMsg")
            AuthResult.Error(errorMsg)
        }
    } catch (e: SocketTimeoutException) {
        // The specific java.net exceptions come before the generic Exception so each one gets its
        // own message.
        println("登录超时: ${e.message}")
        AuthResult.Error("连接超时，请检查网络连接")
    } catch (e: ConnectException) {
        println("登录连接失败: ${e.message}")
        AuthResult.Error("无法连接到服务器，请检查网络连接")
    } catch (e: UnknownHostException) {
        println("登录域名解析失败: ${e.message}")
        AuthResult.Error("无法解析域名，请检查网络连接")
    } catch (e: Exception) {
        println("登录异常: ${e.message}")
        AuthResult.Error("网络错误: ${e.message}")
    }
}
