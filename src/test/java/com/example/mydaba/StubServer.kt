package com.example.mydaba

import java.io.File
import java.nio.file.Files

/**
 * The Supabase stand-in (stubs/supabase_stub.py) for tests: one server per test JVM, on a free
 * port, with `supabase.url` pointing at it (the app's services read that setting once).
 */
object StubServer {
    val storageDir: File = Files.createTempDirectory("stub-storage").toFile()
    private var process: Process? = null
    private var port = 0

    val url: String
        get() {
            if (process == null) start()
            return "http://127.0.0.1:$port"
        }

    /** Starts the server, on the port it had before if it was stopped. */
    @Synchronized
    fun start() {
        val p = ProcessBuilder("python3", "stubs/supabase_stub.py", port.toString(), storageDir.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        port = p.inputStream.bufferedReader().readLine().substringAfter("listening ").trim().toInt()
        process = p
        System.setProperty("supabase.url", "http://127.0.0.1:$port")
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
    }
}

/** Runs the main looper until [done] holds: view models resume on the main thread. */
fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A plain request to the stand-in, as a test's own setup or check. */
fun stubRequest(method: String, path: String, body: String? = null): String {
    val conn = java.net.URL(StubServer.url + path).openConnection() as java.net.HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Content-Type", "application/json")
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    return (if (conn.responseCode < 300) conn.inputStream else conn.errorStream).bufferedReader().readText()
}
