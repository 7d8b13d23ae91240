package com.example.mydaba.supabase

import com.example.mydaba.data.entity.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据同步服务 - 云端同步
 */
object DataSyncService {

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
            
            val (method, path) = when {
                trip.isDeleted -> {
                    // 删除行程
                    Pair("DELETE", "trips?id=eq.${trip.id}")
                }
                // PUT is used only when the trip is marked synced and has a cloudId. Any other
                // trip that is not deleted is sent as POST with on_conflict=id.
                trip.isSynced && trip.cloudId != null -> {
                    // 更新已同步的行程
                    Pair("PUT", "trips?id=eq.${trip.cloudId}")
                }
                else -> {
                    // 创建新行程
                    Pair("POST", "trips?on_conflict=id")
                }
            }
            
            // DELETE sends no body, so the body here is null for that branch.
            val body = if (method != "DELETE") {
                buildTripBody(trip)
            } else null
            
            val (code, response) = makeRequest(path, method, body, true)
            
            if (code in 200..299) {
                println("Trip sync successful: ${trip.id}, Method: $method, Response: $response")
                true
            } else {
                println("Trip sync failed: ${trip.id}, Method: $method, Code: $code, Error: $response")
                // 如果是409冲突错误，POST改用PUT，PUT改用POST重试
                if (code == 409) {
                    // A 409 is retried once with the opposite method and the same body. A DELETE
                    // that gets 409 is not retried, and a failed retry ends in false.
                    if (method == "POST") {
                        println("Detected 409 Conflict, switching to PUT method")
                        val putPath = "trips?id=eq.${trip.id}"
                        val (putCode, putResponse) = makeRequest(putPath, method = "PUT", body = body)
                        if (putCode in 200..299) {
                            println("Trip sync successful with PUT: ${trip.id}, Response: $putResponse")
                            return@withContext true
                        }
                    } else if (method == "PUT") {
                        println("Detected 409 Conflict, switching to POST method")
                        val postPath = "trips?on_conflict=id"
                        val (postCode, postResponse) = makeRequest(postPath, "POST", body, true)
                        if (postCode in 200..299) {
                            println("Trip sync successful with POST: ${trip.id}, Response: $postResponse")
                            return@withContext true
                        }
                    }
                }
                false
            }
        } catch (e: Exception) {
            // Any exception becomes false, so callers only ever see success or failure.
            println("Trip sync error: ${trip.id}, Exception: ${e.message}, StackTrace: ${e.stackTrace.joinToString("\n")}")
            false
        }
    }
}
