/*
 * Sends one local income record to the remote incomes table and returns whether it succeeded,
 * following the same flow as the expense sync. It rejects a blank id, userId or tripId, chooses
 * DELETE, PUT or POST from isDeleted, isSynced and cloudId, builds the body with buildIncomeBody
 * unless deleting, and then calls makeRequest. A 2xx response returns true, and a 409 on POST or
 * PUT gets exactly one retry with the opposite method and the same body. Everything else returns
 * false.
 */
package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Income
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将收入记录同步到 Supabase 云端
 *
 * 该方法负责执行收入数据的同步操作，包括新增、更新和删除三种类型。
 * 同步逻辑与支出同步类似，但使用收入相关的 API 端点。
 *
 * @param income 待同步的收入实体对象
 * @return Boolean 返回同步是否成功
 */
suspend fun DataSyncService.syncIncome(income: Income): Boolean = withContext(Dispatchers.IO) {
    try {
        // 验证收入数据的完整性
        if (income.id.isBlank() || income.userId.isBlank() || income.tripId.isBlank()) {
            println("Invalid income data: id, userId or tripId is empty")
            return@withContext false
        }

        // 确定同步方法和API路径
        val (method, path) = when {
            // A deleted income is always removed by its local id, whatever its synced state.
            income.isDeleted -> Pair("DELETE", "incomes?id=eq.${income.id}")
            // An update requires a cloud id, and the update filter matches id against cloudId,
            // which can differ from the local id used by DELETE and by the 409 retry.
            income.isSynced && income.cloudId != null -> Pair("PUT", "incomes?id=eq.${income.cloudId}")
            else -> Pair("POST", "incomes?on_conflict=id")
        }

        // 构建 JSON 数据主体
        val body = if (method != "DELETE") buildIncomeBody(income) else null

        // 发送 HTTP 请求到后端 API
        val (code, resp) = makeRequest(path, method, body, true)

        // 处理响应结果
        if (code in 200..299) {
            println("Income sync successful: ${income.id}, Method: $method, Response: $resp")
            return@withContext true
        }
        println("Income sync failed: ${income.id}, Method: $method, Code: $code, Error: $resp")
        when {
            code == 409 -> {
                when (method) {
                    "POST" -> {
                        println("Detected 409 Conflict, switching to PUT method")
                        // Reuses the body built for the first POST; this call omits the fourth
                        // argument that the other requests pass as true.
                        val (putCode, putResp) = makeRequest("incomes?id=eq.${income.id}", "PUT", body)
                        if (putCode in 200..299) {
                            println("Income sync successful with PUT: ${income.id}, Response: $putResp")
                            true
                        } else {
                            false
                        }
                    }
                    "PUT" -> {
                        println("Detected 409 Conflict, switching to POST method")
                        val (postCode, postResp) = makeRequest("incomes?on_conflict=id", "POST", body, true)
                        if (postCode in 200..299) {
                            println("Income sync successful with POST: ${income.id}, Response: $postResp")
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
        println("Income sync error: ${income.id}, Exception: ${e.message}, StackTrace: ${e.stackTrace.joinToString("\n")}")
        false
    }
}
