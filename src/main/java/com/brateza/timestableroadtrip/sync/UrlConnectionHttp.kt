package com.brateza.timestableroadtrip.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Simple HttpURLConnection-backed [Http]. */
class UrlConnectionHttp(private val timeoutMillis: Int = 20_000) : Http {
    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks the thread while connecting, writing
     * and reading.
     */
    override suspend fun send(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            conn.useCaches = false
            // HttpURLConnection rejects "PATCH", so send it as POST with X-HTTP-Method-Override.
            if (request.method == "PATCH") {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                conn.requestMethod = request.method
            }
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            request.body?.let { body ->
                conn.doOutput = true
                val bytes = body.toByteArray(Charsets.UTF_8)
                // Sends Content-Length up front, so the connection does not have to buffer the
                // body.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // inputStream throws for error codes, so non-2xx bodies come from errorStream, which
            // may be null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A missing or unreadable error body is treated as empty; a 2xx body that fails to
            // read throws, so a cut-off reply is never taken as a success.
            val text = stream?.let {
                try {
                    it.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
                } catch (e: IOException) {
                    if (code in 200..299) throw e
                    null
                }
            } ?: ""
            HttpResponse(code, text)
        } finally {
            // Runs even when a timeout or IOException escapes to the caller.
            conn.disconnect()
        }
    }
}
