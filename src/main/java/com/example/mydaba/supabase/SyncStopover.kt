/*
 * Uploads one local stopover to the remote stopovers table and returns true only when a request
 * ends in a 2xx status. The steps mirror the expense and income sync: validate the three keys,
 * pick the method and path from the deletion and sync flags, and build the body with
 * buildStopoverBody except for DELETE. It then sends the request with makeRequest and, on a 409
 * from POST or PUT, retries once with the other method.
 */
package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Stopover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将落脚点记录同步到 Supabase 云端
 *
 * 该方法负责执行落脚点数据的同步操作，包括新增、更新和删除三种类型。
 * 同步逻辑与支出和收入同步类似，但使用落脚点相关的 API 端点。
 *
 * @param stopover 待同步的落脚点实体对象
 * @return Boolean 返回同步是否成功
 */
suspend fun DataSyncService.syncStopover(stopover: Stopover): Boolean = withContext(Dispatchers.IO) {
    try {
        // 验证落脚点数据的完整性
        if (stopover.id.isBlank() || stopover.userId.isBlank() || stopover.tripId.isBlank()) {
            // isBlank also rejects ids made only of whitespace, and this check returns false
            // before any request is sent.
            println("Invalid stopover data: id, userId or tripId is empty")
            return@withContext false
        }

        // 确定同步方法和API路径
        val (method, path) = when {
            stopover.isDeleted -> Pair("DELETE", "stopovers?id=eq.${stopover.id}")
            stopover.isSynced && stopover.cloudId != null -> Pair("PUT", "stopovers?id=eq.${stopover.cloudId}")
            else -> Pair("POST", "stopovers?on_conflict=id")
        }

        // 构建 JSON 数据主体
        val body = if (method != "DELETE") buildStopoverBody(stopover) else null

        // 发送 HTTP 请求到后端 API
        val (code, resp) = makeRequest(path, method, body, true)

        // 处理响应结果
        if (code in 200..299) {
            println("Stopover sync successful: ${stopover.id}, Method: $method, Response: $resp")
            return@withContext true
        }
        println("Stopover sync failed: ${stopover.id}, Method: $method, Code: $code, Error: $resp")
        when {
            code == 409 -> {
                // Only a single fallback request is made; if it also fails, with 409 or any other
                // code, the result is false without a further retry.
                when (method) {
                    "POST" -> {
                        println("Detected 409 Conflict, switching to PUT method")
                        val (putCode, putResp) = makeRequest("stopovers?id=eq.${stopover.id}", "PUT", body)
                        if (putCode in 200..299) {
                            println("Stopover sync successful with PUT: ${stopover.id}, Response: $putResp")
                            true
                        } else {
                            false
                        }
                    }
                    "PUT" -> {
                        println("Detected 409 Conflict, switching to POST method")
                        val (postCode, postResp) = makeRequest("stopovers?on_conflict=id", "POST", body, true)
                        if (postCode in 200..299) {
                            println("Stopover sync successful with POST: ${stopover.id}, Response: $postResp")
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            else -> false
        }
    } catch (e: Exception) {
        // Any exception from building the body or from either request lands here, and the function
        // returns false instead of propagating it.
        println("Stopover sync error: ${stopover.id}, Exception: ${e.message}, StackTrace: ${e.stackTrace.joinToString("\n")}")
        false
    }
}
