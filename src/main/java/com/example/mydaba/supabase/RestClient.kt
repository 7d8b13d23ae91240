/*
 * Sends JSON requests to the Supabase REST endpoint and returns each response body as a string.
 * Each verb runs on the IO dispatcher and first refreshes the session through RestAuthService when
 * UserManager reports an expired token. It then builds a connection whose bearer header carries
 * the current access token and writes any body. Finally it hands the connection to handleResponse,
 * which throws for non-2xx statuses.
 */
package com.example.mydaba.supabase

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RestClient {
    // Read from the supabase.url system property, trailing slashes removed
    private val baseUrl: String = (System.getProperty("supabase.url") ?: "https://myproject.supabase.example").trimEnd('/')
    private val restPath = "/rest/v1/"
    private val authService = RestAuthService()

    private fun makeConnection(path: String, method: String): HttpURLConnection {
        val url = URL("$baseUrl$restPath$path")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            setRequestProperty("Authorization", "Bearer ${UserManager.getAccessToken() ?: "YOUR_SUPABASE_PUBLISHABLE_KEY"}")
            doInput = true
            doOutput = method == "POST" || method == "PUT" || method == "PATCH" || method == "DELETE"
        }
    }

    suspend fun post(path: String, body: String): String = withContext(Dispatchers.IO) {
        // Runs before makeConnection so the Authorization header reads any refreshed token.
        ensureValidToken()
        val conn = makeConnection(path, "POST")
        conn.outputStream.use { os ->
            OutputStreamWriter(os).use { writer -> writer.write(body) }
        }
        handleResponse(conn)
    }

    suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        ensureValidToken()
        val conn = makeConnection(path, "GET")
        handleResponse(conn)
    }

    suspend fun put(path: String, body: String): String = withContext(Dispatchers.IO) {
        ensureValidToken()
        val conn = makeConnection(path, "PUT")
        conn.outputStream.use { os ->
            OutputStreamWriter(os).use { writer -> writer.write(body) }
        }
        handleResponse(conn)
    }

    suspend fun delete(path: String): String = withContext(Dispatchers.IO) {
        ensureValidToken()
        val conn = makeConnection(path, "DELETE")
        handleResponse(conn)
    }

    // Refreshes the session when the stored token has expired
    private suspend fun ensureValidToken(): Boolean {
        if (UserManager.isLoggedIn && UserManager.isTokenExpired()) {
            return authService.refreshToken()
        }
        return true
    }

    private fun handleResponse(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // Non-2xx bodies come from errorStream, which can be null; an empty stream then stands in,
        // giving an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val reader = BufferedReader(InputStreamReader(stream ?: "".byteInputStream()))
        val response = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            response.append(line)
        }
        reader.close()
        val body = response.toString()
        // A 401 gets its own message; every other non-2xx code throws with the status and body.
        return if (code in 200..299) body
        else if (code == 401) throw Exception("HTTP $code: Unauthorized - $body")
        else throw Exception("HTTP $code: $body")
    }
}
