/*
 * Pushes one local expense to the remote expenses table over HTTP on the IO dispatcher and reports
 * success as a Boolean. It rejects records with blank keys, then picks DELETE, PUT or POST from
 * the deleted and synced flags. It builds a body with buildExpenseBody except for deletes and
 * sends it through makeRequest. Any 2xx code means success, a 409 triggers one retry with the
 * other write method, and every other outcome, including a thrown exception, yields false.
 */
package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Expense
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将支出记录同步到 Supabase 云端
 *
 * 该方法负责执行支出数据的同步操作，包括新增、更新和删除三种类型。
 * 同步逻辑：
 * 1. 验证支出数据的完整性
 * 2. 根据支出的状态（已删除、已同步等）确定 HTTP 方法和 API 路径
 * 3. 构建 JSON 数据主体（删除操作除外）
 * 4. 发送 HTTP 请求到后端 API
 * 5. 处理响应结果，包括成功、失败和冲突情况
 *
 * @param expense 待同步的支出实体对象
 * @return Boolean 返回同步是否成功
 */
suspend fun DataSyncService.syncExpense(expense: Expense): Boolean = withContext(Dispatchers.IO) {
    try {
        // 验证支出数据的完整性
        if (expense.id.isBlank() || expense.userId.isBlank() || expense.tripId.isBlank()) {
            println("Invalid expense data: id, userId or tripId is empty")
            return@withContext false
        }

        // 确定同步方法和API路径
        // 根据支出的不同状态选择不同的HTTP方法：
        // - 已删除：DELETE 请求删除云端记录
        // - 已同步但有云端ID：PUT 请求更新云端记录
        // - 未同步或无云端ID：POST 请求创建新记录
        val (method, path) = when {
            // Deletion wins over the other states: a deleted record that is also synced still gets
            // DELETE, and its filter uses the local id, not cloudId.
            expense.isDeleted -> Pair("DELETE", "expenses?id=eq.${expense.id}")
            // Both conditions are needed for PUT; for example, isSynced true with cloudId null
            // falls through to POST, while cloudId "c1" gives the path expenses?id=eq.c1.
            expense.isSynced && expense.cloudId != null -> Pair("PUT", "expenses?id=eq.${expense.cloudId}")
            else -> Pair("POST", "expenses?on_conflict=id")
        }

        // 构建 JSON 数据主体
        // 仅在非删除操作时构建数据主体
        val body = if (method != "DELETE") buildExpenseBody(expense) else null

        // 发送 HTTP 请求到后端 API
        val (code, resp) = makeRequest(path, method, body,  true)

        // 处理响应结果
        // 请求成功（HTTP 状态码 2xx）
        if (code in 200..299) {
            println("Expense sync successful: ${expense.id}, Method: $method, Response: $resp")
            return@withContext true
        }
        // 请求失败，记录失败信息
        println("Expense sync failed: ${expense.id}, Method: $method, Code: $code, Error: $resp")
        // Only 409 leads to a retry, and only for POST or PUT; a DELETE that returns 409 ends in
        // false. The value of this when becomes the function's result.
        when {
            // 处理 409 Conflict 冲突情况
            code == 409 -> {
                // 自动切换请求方法进行重试
                when (method) {
                    "POST" -> {
                        // POST 冲突时切换为 PUT 方法
                        println("Detected 409 Conflict, switching to PUT method")
                        // The retry targets the local id rather than cloudId and passes only three
                        // arguments, so makeRequest's fourth parameter takes its default here.
                        val (putCode, putResp) = makeRequest("expenses?id=eq.${expense.id}", "PUT", body)
                        if (putCode in 200..299) {
                            println("Expense sync successful with PUT: ${expense.id}, Response: $putResp")
                            true
                        } else {
                            false
                        }
                    }
                    "PUT" -> {
                        // PUT 冲突时切换为 POST 方法
                        println("Detected 409 Conflict, switching to POST method")
                        val (postCode, postResp) = makeRequest("expenses?on_conflict=id", "POST", body,  true)
                        if (postCode in 200..299) {
                            println("Expense sync successful with POST: ${expense.id}, Response: $postResp")
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            // 其他错误情况
            else -> false
        }
    } catch (e: Exception) {
        // 异常处理，记录详细的错误信息
        println("Expense sync error: ${expense.id}, Exception: ${e.message}, StackTrace: ${e.stackTrace.joinToString("\n")}")
        false
    }
}
