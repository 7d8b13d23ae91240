/*
 * Turns local Trip, Income, Expense and Stopover records into REST calls against a remote table
 * endpoint and reads rows back per user. Each call goes through makeRequest, which hands
 * makeHttpRequest to ConnectionManager's retry wrapper on the IO dispatcher. Failures of every
 * kind come back as a status code and message pair instead of an exception. The body builders fill
 * JSON text templates, with string fields escaped through JsonPrimitive and numbers and booleans
 * inserted as written. syncTrip picks DELETE, PUT or POST from the trip's flags and retries once
 * with the other write method on a 409; the fetch methods return each row as raw JSON text.
 */
package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use
import kotlin.io.readText

/**
 * 数据同步服务 - 云端同步
 */
object DataSyncService {
    private val baseUrl = (System.getProperty("supabase.url") ?: "https://project-ref.example").trimEnd('/')
    private val restPath = "/rest/v1/"
    private val apiKey = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // 通用的网络请求方法（带重试机制）
    internal suspend fun makeRequest(
        path: String,
        method: String,
        body: String? = null,
        upsert: Boolean = false
    ): Pair<Int, String> {
        // Every outcome, including an exception thrown outside the retry wrapper, becomes a code
        // and message pair, so callers only have to test the code.
        return try {
            // 使用重试机制执行网络请求
            val result = ConnectionManager.executeWithRetry(
                operation = {
                    // 在协程中执行阻塞IO操作
                    withContext(Dispatchers.IO) {
                        makeHttpRequest(path, method, body, upsert)
                    }
                },
                onFailure = { _, exception ->
                    println("Network request failed: ${exception.message}")
                }
            )
            
            // When the retry wrapper ends in failure, it is reported as status 500 carrying the
            // last exception's message.
            result.getOrElse { exception ->
                println("Request failed after retries: ${exception.message}")
                Pair(500, exception.message ?: "Request failed")
            }
        } catch (e: Exception) {
            println("Request exception: ${e.message}")
            Pair(500, e.message ?: "Request failed")
        }
    }

    // 实际的HTTP请求实现（阻塞IO）
    private fun makeHttpRequest(
        path: String,
        method: String,
        body: String?,
        upsert: Boolean
    ): Pair<Int, String> {
        // Each exception type is mapped to its own pseudo status code below, so makeHttpRequest
        // itself never throws to its caller.
        try {
            // 检查配置是否有效
            if (baseUrl.isBlank() || apiKey.isBlank()) {
                val errorMsg = "Supabase configuration error: baseUrl or apiKey is empty"
                println(errorMsg)
                return Pair(400, errorMsg)
            }
            
            // path carries the table name and any query, for example "trips?id=eq.abc", which is
            // appended to baseUrl and restPath.
            val url = URL("$baseUrl$restPath$path")
            // The token may be null or empty, and in that case the request goes out with only the
            // apikey header.
            val userToken = UserManager.getAccessToken()
            
            val connection = (url.openConnection() as HttpURLConnection).apply {
                setRequestMethod(method)
                connectTimeout = 20000 // 20秒连接超时
                readTimeout = 20000 // 20秒读取超时
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", apiKey)
                // 只在userToken不为null且不为空时设置Authorization头
                if (!userToken.isNullOrEmpty()) {
                    setRequestProperty("Authorization", "Bearer $userToken")
                }
                // Duplicate merging is asked for only on POST with upsert set; a PUT with upsert
                // true still sends plain return=representation.
                setRequestProperty("Prefer", if (upsert && method == "POST") {
                    "return=representation;resolution=merge-duplicates"
                } else {
                    "return=representation"
                })
                doInput = true
                // Output is enabled only when there is a body, so GET and DELETE calls send none.
                doOutput = body != null
            }

            body?.let {
                // The body must be written and the stream closed before responseCode is read,
                // since reading the code completes the request.
                connection.outputStream.use { outputStream ->
                    OutputStreamWriter(outputStream).use { writer ->
                        writer.write(it)
                    }
                }
            }

            val responseCode = connection.responseCode
            val responseBody = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader().readText()
            } else {
                // The error stream can be null for some failures, and then the body is "" and only
                // the code is returned.
                connection.errorStream?.bufferedReader()?.readText() ?: ""
            }
            
            println("Request completed: $method $path, Code: $responseCode")
            return Pair(responseCode, responseBody)
        } catch (e: java.net.SocketTimeoutException) {
            println("Network timeout error: ${e.message}")
            return Pair(408, "Network timeout: ${e.message}")
        } catch (e: java.net.ConnectException) {
            println("Connection error: ${e.message}")
            // 强制刷新连接
            ConnectionManager.forceRefreshConnection()
            return Pair(503, "Connection failed: ${e.message}")
        } catch (e: java.net.UnknownHostException) {
            println("Unknown host error: ${e.message}")
            return Pair(404, "Server not found: ${e.message}")
        } catch (e: java.io.IOException) {
            println("IO error: ${e.message}")
            return Pair(500, "Network error: ${e.message}")
        } catch (e: Exception) {
            println("Unexpected error: ${e.message}")
            return Pair(500, "Error: ${e.message}")
        }
    }

    // 构建请求体
    private fun <T> buildRequestBody(entity: T): String {
        // Only the four entity types are accepted; any other type throws IllegalArgumentException.
        return when (entity) {
            is Trip -> buildTripBody(entity)
            is Income -> buildIncomeBody(entity)
            is Expense -> buildExpenseBody(entity)
            is Stopover -> buildStopoverBody(entity)
            else -> throw IllegalArgumentException("Unsupported entity type")
        }
    }

    // 将值编码为JSON字符串字面量
    private fun jsonString(value: Any?): String = JsonPrimitive(value.toString()).toString()

    // 构建行程请求体
    internal fun buildTripBody(trip: Trip): String {
        // Numbers and booleans go in unquoted, and a null endTime becomes the JSON literal null.
        // For notes, the text is escaped, its outer quotes are stripped and it is re-quoted by the
        // template, so a null note is sent as an empty string.
        return """
            {
                "id": ${jsonString(trip.id)},
                "user_id": ${jsonString(trip.userId)},
                "departure": ${jsonString(trip.departure)},
                "destination": ${jsonString(trip.destination)},
                "start_time": ${trip.startTime},
                "end_time": ${trip.endTime ?: "null"},
                "distance": ${trip.distance},
                "passengers": ${trip.passengers},
                "notes": "${trip.notes?.let { JsonPrimitive(it).toString().removeSurrounding("\"") } ?: ""}",
                "is_deleted": ${trip.isDeleted}
            }
        """.trimIndent()
    }

    // 构建收入请求体
    internal fun buildIncomeBody(income: Income): String {
        // This follows the same template rules as the trip body: amount and date are inserted raw,
        // and the ids and category are quoted through jsonString.
        return """
            {
                "id": ${jsonString(income.id)},
                "user_id": ${jsonString(income.userId)},
                "trip_id": ${jsonString(income.tripId)},
                "amount": ${income.amount},
                "category": ${jsonString(income.category)},
                "date": ${income.date},
                "notes": "${income.notes?.let { JsonPrimitive(it).toString().removeSurrounding("\"") } ?: ""}",
                "is_deleted": ${income.isDeleted}
            }
        """.trimIndent()
    }

    // 构建支出请求体
    internal fun buildExpenseBody(expense: Expense): String {
        // This has the same layout as the income body, sent to the expense endpoint.
        return """
            {
                "id": ${jsonString(expense.id)},
                "user_id": ${jsonString(expense.userId)},
                "trip_id": ${jsonString(expense.tripId)},
                "amount": ${expense.amount},
                "category": ${jsonString(expense.category)},
                "date": ${expense.date},
                "notes": "${expense.notes?.let { JsonPrimitive(it).toString().removeSurrounding("\"") } ?: ""}",
                "is_deleted": ${expense.isDeleted}
            }
        """.trimIndent()
    }

    // 构建经停点请求体
    internal fun buildStopoverBody(stopover: Stopover): String {
        // stopTime and sequence are inserted as raw numbers, and location is escaped through
        // jsonString.
        return """
            {
                "id": ${jsonString(stopover.id)},
                "user_id": ${jsonString(stopover.userId)},
                "trip_id": ${jsonString(stopover.tripId)},
                "location": ${jsonString(stopover.location)},
                "stop_time": ${stopover.stopTime},
                "sequence": ${stopover.sequence},
                "notes": "${stopover.notes?.let { JsonPrimitive(it).toString().removeSurrounding("\"") } ?: ""}",
                "is_deleted": ${stopover.isDeleted}
            }
        """.trimIndent()
    }

    /**
     * 同步单个行程到Supabase
     */
    suspend fun syncTrip(trip: Trip): Boolean = withContext(Dispatchers.IO) {
        try {
            // 验证行程ID
            if (trip.id.isBlank() || trip.userId.isBlank()) {
                println("Invalid trip data: id or userId is empty")
                return@withContext false
            }
            
            // The first matching case wins, so a deleted trip is always sent as DELETE by its
            // local id, even if it was synced before. A synced trip with a cloudId is sent as PUT
            // addressed by cloudId, and everything else is sent as an upsert POST.
            val (method, path) = when {
                trip.isDeleted -> {
                    // 删除行程
                    Pair("DELETE", "trips?id=eq.${trip.id}")
                }
                trip.isSynced && trip.cloudId != null -> {
                    // 更新已同步的行程
                    Pair("PUT", "trips?id=eq.${trip.cloudId}")
                }
                else -> {
                    // 创建新行程
                    Pair("POST", "trips?on_conflict=id")
                }
            }
            
            val body = if (method != "DELETE") {
                buildTripBody(trip)
            } else null
            
            // upsert is passed as true for every method, but it only changes the Prefer header for
            // POST.
            val (code, response) = makeRequest(path, method, body, true)
            
            if (code in 200..299) {
                println("Trip sync successful: ${trip.id}, Method: $method, Response: $response")
                true
            } else {
                println("Trip sync failed: ${trip.id}, Method: $method, Code: $code, Error: $response")
                // 如果是409冲突错误，POST改用PUT，PUT改用POST重试
                if (code == 409) {
                    if (method == "POST") {
                        println("Detected 409 Conflict, switching to PUT method")
                        // The fallback PUT is addressed by the local trip id, not by cloudId, and
                        // it is sent without the upsert flag.
                        val putPath = "trips?id=eq.${trip.id}"
                        val (putCode, putResponse) = makeRequest(putPath, method = "PUT", body = body)
                        if (putCode in 200..299) {
                            println("Trip sync successful with PUT: ${trip.id}, Response: $putResponse")
                            return@withContext true
                        }
                    } else if (method == "PUT") {
                        println("Detected 409 Conflict, switching to POST method")
                        val postPath = "trips?on_conflict=id"
                        // The fallback POST uses the same on_conflict=id path and merge header as
                        // a first-time create.
                        val (postCode, postResponse) = makeRequest(postPath, "POST", body, true)
                        if (postCode in 200..299) {
                            println("Trip sync successful with POST: ${trip.id}, Response: $postResponse")
                            return@withContext true
                        }
                    }
                }
                // This is reached on any non-2xx code other than 409, and also when the single
                // fallback attempt does not succeed.
                false
            }
        } catch (e: Exception) {
            println("Trip sync error: ${trip.id}, Exception: ${e.message}, StackTrace: ${e.stackTrace.joinToString("\n")}")
            false
        }
    }
    
    // 从Supabase获取行程数据
    suspend fun fetchTripsByUserId(userId: String): List<String> = withContext(Dispatchers.IO) {
        // userId is placed into the query string as given.
        val (responseCode, responseBody) = makeRequest("trips?user_id=eq.$userId", "GET")
        if (responseCode in 200..299) {
            // A 2xx body is parsed as a JSON array, and each row is re-serialised to its own JSON
            // string. A body that is not an array makes jsonArray throw, and this method does not
            // catch that.
            json.parseToJsonElement(responseBody).jsonArray.map { it.toString() }
        } else {
            // Any non-2xx code, including the pseudo codes from makeHttpRequest, yields an empty
            // list, so it cannot be told apart from a user with no rows.
            emptyList()
        }
    }
    
    // 从Supabase获取收入数据
    suspend fun fetchIncomesByUserId(userId: String): List<String> = withContext(Dispatchers.IO) {
        // This works like fetchTripsByUserId, but against the incomes table.
        val (responseCode, responseBody) = makeRequest("incomes?user_id=eq.$userId", "GET")
        if (responseCode in 200..299) {
            json.parseToJsonElement(responseBody).jsonArray.map { it.toString() }
        } else {
            emptyList()
        }
    }
    
    // 从Supabase获取支出数据
    suspend fun fetchExpensesByUserId(userId: String): List<String> = withContext(Dispatchers.IO) {
        // This works like fetchTripsByUserId, but against the expenses table.
        val (responseCode, responseBody) = makeRequest("expenses?user_id=eq.$userId", "GET")
        if (responseCode in 200..299) {
            json.parseToJsonElement(responseBody).jsonArray.map { it.toString() }
        } else {
            emptyList()
        }
    }
    
    // 从Supabase获取经停点数据
    suspend fun fetchStopoversByUserId(userId: String): List<String> = withContext(Dispatchers.IO) {
        // This works like fetchTripsByUserId, but against the stopovers table.
        val (responseCode, responseBody) = makeRequest("stopovers?user_id=eq.$userId", "GET")
        if (responseCode in 200..299) {
            json.parseToJsonElement(responseBody).jsonArray.map { it.toString() }
        } else {
            emptyList()
        }
    }
    
    // 从Supabase批量获取数据
    suspend fun fetchAllDataByUserId(userId: String): Map<String, List<String>> = withContext(Dispatchers.IO) {
        // The four fetches run one after another in this order. A failed table shows up as an
        // empty list under its key rather than failing the whole map.
        mapOf(
            "trips" to fetchTripsByUserId(userId),
            "incomes" to fetchIncomesByUserId(userId),
            "expenses" to fetchExpensesByUserId(userId),
            "stopovers" to fetchStopoversByUserId(userId)
        )
    }
}
