/*
 * Checks ModelDownloader.downloadAll against a local HTTP server on a free port, which logs every
 * request as its path plus any Range header. One test makes three passes over the same directory.
 * With no free space reported, it must fail before any request. It must then resume a partial file
 * and refetch a corrupted one. Finally it must skip finished files and give up on a file whose
 * checksum can never match.
 */
package com.brateza.timestableroadtrip.voice

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ModelDownloaderTest {
    private val content = mapOf("a.bin" to Random(1).nextBytes(3000), "styles/b.bin" to Random(2).nextBytes(2000))
    private val requests = mutableListOf<String>()
    /**
     * How many more times styles/b.bin is served with byte 7 changed; only the first request of
     * the run gets a bad copy.
     */
    private var corruptB = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val range = ex.requestHeaders.getFirst("Range")
            synchronized(requests) { requests += "$path ${range ?: ""}".trim() }
            var body = content[path] ?: ByteArray(500)
            // Post-decrement: with 1 left, the first request sees 1 > 0 and corrupts, leaving 0,
            // so later requests get the true bytes.
            if (path == "styles/b.bin" && corruptB-- > 0) body = body.copyOf().also { it[7] = (it[7] + 1).toByte() }
            // Only the open-ended form "bytes=N-" is parsed; "bytes=1000-" gives 1000, so a 206
            // carries the last 2000 of a.bin's 3000 bytes.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            ex.responseBody.use { it.write(body, from, body.size - from) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    @After fun stop() = server.stop(0)

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun file(path: String, bytes: ByteArray = content.getValue(path)) = ModelDownloader.ModelFile(path, bytes.size.toLong(), sha(bytes))

    @Test
    fun downloadResumesVerifiesAndRetries() = runTest {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "model")
        val files = listOf(file("a.bin"), file("styles/b.bin"))
        // No free space reported: refused before any request.
        val full = runCatching { ModelDownloader.downloadAll(dir, base, files) {} }.exceptionOrNull()
        assertTrue(full is IOException && "free space" in full.message!! && requests.isEmpty())
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000)

        // A .part left by an earlier run is resumed with a Range request; a corrupt file is fetched again.
        File(dir, "a.bin.part").writeBytes(content.getValue("a.bin").copyOf(1000))
        val progress = mutableListOf<Float>()
        ModelDownloader.downloadAll(dir, base, files) { progress += it }
        // The .part holds the first 1000 bytes, so a.bin resumes from there; styles/b.bin appears
        // twice because its first copy fails the checksum.
        assertEquals(listOf("a.bin bytes=1000-", "styles/b.bin", "styles/b.bin"), requests)
        for (f in files) assertArrayEquals(content[f.path], File(dir, f.path).readBytes())
        assertFalse(File(dir, "a.bin.part").exists())
        assertEquals(1f, progress.last())

        // Finished files are skipped; a file that never matches its checksum fails after four tries.
        requests.clear()
        // The server answers unknown paths with 500 zero bytes, so a file declared as 500 bytes of
        // 1 always fails its checksum.
        val bad = file("c.bin", ByteArray(500) { 1 })
        val err = runCatching { ModelDownloader.downloadAll(dir, base, files + bad) {} }.exceptionOrNull()
        assertTrue(err is IOException && "checksum mismatch" in err.message!!)
        assertEquals(List(4) { "c.bin" }, requests)
        assertFalse(File(dir, "c.bin").exists() || File(dir, "c.bin.part").exists())
    }
}
