package com.brateza.timestableroadtrip.voice

import android.content.Context
import android.os.StatFs
import com.brateza.timestableroadtrip.diag.Diag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads the Supertonic 3 TTS model. Each file's SHA-256 is checked before
 * it's renamed into place, so a truncated or corrupted download never ends up
 * loaded into the ONNX runtime.
 */
object ModelDownloader {

    /** Pinned to a specific HuggingFace commit, not the moving `main` branch —
     *  the SHA-256s below only mean anything for this exact revision. */
    const val REVISION = "aafc6e32416a594460b32413efc49d7fe4ce6d46"
    const val REPO = "supertone-oss-archive/supertonic-3"

    const val BASE_URL =
        "https://huggingface.co/$REPO/resolve/$REVISION/"

    /**
     * The revision is in the marker name, so a marker written for another revision doesn't count.
     */
    private const val MARKER = ".complete-$REVISION"
    const val DIR_NAME = "supertonic"

    /** Free-space headroom required beyond the download size itself. */
    private const val HEADROOM_BYTES = 50L * 1024 * 1024

    data class ModelFile(
        /** Path relative to both the HuggingFace repo and the local model dir. */
        val path: String,
        val size: Long,
        val sha256: String,
    )

    /** Paths, expected sizes, and SHA-256 checksums for every file this app
     *  needs from the pinned revision: the `.onnx` weights, their configs,
     *  the F1–F5 and M1–M5 voice styles, and the licence. */
    val FILES: List<ModelFile> = listOf(
        ModelFile("onnx/vector_estimator.onnx", 256_534_781, "883ac868ea0275ef0e991524dc64f16b3c0376efd7c320af6b53f5b780d7c61c"),
        ModelFile("onnx/vocoder.onnx", 101_424_195, "085de76dd8e8d5836d6ca66826601f615939218f90e519f70ee8a36ed2a4c4ba"),
        ModelFile("onnx/text_encoder.onnx", 36_416_150, "c7befd5ea8c3119769e8a6c1486c4edc6a3bc8365c67621c881bbb774b9902ff"),
        ModelFile("onnx/duration_predictor.onnx", 3_700_147, "c3eb91414d5ff8a7a239b7fe9e34e7e2bf8a8140d8375ffb14718b1c639325db"),
        ModelFile("onnx/tts.json", 8_253, "42078d3aef1cd43ab43021f3c54f47d2d75ceb4e75f627f118890128b06a0d09"),
        ModelFile("onnx/unicode_indexer.json", 277_676, "9bf7346e43883a81f8645c81224f786d43c5b57f3641f6e7671a7d6c493cb24f"),
        ModelFile("voice_styles/F1.json", 292_046, "bbdec6ee00231c2c742ad05483df5334cab3b52fda3ba38e6a07059c4563dbc2"),
        ModelFile("voice_styles/F2.json", 292_423, "7c722c6a72707b1a77f035d67f0d1351ba187738e06f7683e8c72b1df3477fc6"),
        ModelFile("voice_styles/F3.json", 290_794, "12f6ef2573baa2defa1128069cb59f203e3ab67c92af77b42df8a0e3a2f7c6ab"),
        ModelFile("voice_styles/F4.json", 291_808, "c2fa764c1225a76dfc3e2c73e8aa4f70d9ee48793860eb34c295fff01c2e032b"),
        ModelFile("voice_styles/F5.json", 291_479, "45966e73316415626cf41a7d1c6f3b4c70dbc1ba2bee5c1978ef0ce33244fc8d"),
        ModelFile("voice_styles/M1.json", 291_748, "e35604687f5d23694b8e91593a93eec0e4eca6c0b02bb8ed69139ab2ea6b0a5b"),
        ModelFile("voice_styles/M2.json", 292_055, "b76cbf62bac707c710cf0ae5aba5e31eea1a6339a9734bfae33ab98499534a50"),
        ModelFile("voice_styles/M3.json", 290_198, "ea1ac35ccb91b0d7ecad533a2fbd0eec10c91513d8951e3b25fbba99954e159b"),
        ModelFile("voice_styles/M4.json", 291_522, "ca8eefad4fcd989c9379032ff3e50738adc547eeb5e221b82593a6d7b3bac303"),
        ModelFile("voice_styles/M5.json", 291_469, "dd22b92740314321f8ae11c5e87f8dd60d060f15dd3a632b5adf77f471f77af2"),
        ModelFile("LICENSE", 15_007, "0d944a9110fed9a9602d60e0423a272903e7bd21ab060490774efc77c2275e9f"),
    )

    val TOTAL_BYTES: Long = FILES.sumOf { it.size }

    sealed interface Status {
        data object NotDownloaded : Status
        data class Downloading(
            val progress: Float,
            val bytesDone: Long,
            val bytesTotal: Long,
        ) : Status
        data object Verifying : Status
        data object Ready : Status
        data class Failed(val message: String, val progress: Float) : Status
    }

    private val _status = MutableStateFlow<Status>(Status.NotDownloaded)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val mutex = Mutex()

    fun modelDir(context: Context): File =
        File(context.applicationContext.filesDir, DIR_NAME)

    /** Whether the download has already been verified once (marker written
     *  only after every file's checksum passes). */
    fun isReady(context: Context): Boolean {
        val dir = modelDir(context)
        // Launch-time check is marker plus file lengths only; no hashing.
        val ready = File(dir, MARKER).exists() &&
            FILES.all { File(dir, it.path).length() == it.size }
        // Keeps the status flow in step when the files are found already in place.
        if (ready && _status.value !is Status.Ready) _status.value = Status.Ready
        return ready
    }

    /**
     * Download the model. Idempotent: finished files are skipped and partial
     * downloads resume (`.part` files with HTTP Range), so re-calling after a
     * killed process or flaky network just continues. [onProgress] reports
     * 0f..1f across the whole download.
     */
    suspend fun download(context: Context, onProgress: (Float) -> Unit = {}) {
        // Concurrent callers queue here; a later caller finds isReady true and returns without
        // fetching.
        mutex.withLock {
            if (isReady(context)) {
                // Already verified: reports completion with no network or disk writes.
                onProgress(1f)
                return
            }
            withContext(Dispatchers.IO) {
                try {
                    downloadAll(modelDir(context), BASE_URL, FILES, onProgress)
                    // Every checksum passed: now the whole tree is trustworthy.
                    File(modelDir(context), MARKER).writeText(REVISION)
                    _status.value = Status.Ready
                    onProgress(1f)
                } catch (e: Throwable) {
                    // Progress reported on failure counts finished files and partial .part bytes,
                    // so a retry shows where the download stands.
                    val bytes = bytesPresent(modelDir(context), FILES)
                    _status.value = Status.Failed(
                        e.message ?: e.toString(),
                        bytes.toFloat() / TOTAL_BYTES,
                    )
                    Diag.log(TAG, "model download failed", e)
                    throw e
                }
            }
        }
    }

    /**
     * Bytes already accounted for: a finished file counts its full size (so a
     * resumed download reports true progress), a `.part` counts what's on disk.
     */
    private fun bytesPresent(dir: File, files: List<ModelFile>): Long =
        files.sumOf { f ->
            if (File(dir, f.path).length() == f.size) f.size
            else File(dir, f.path + ".part").length().coerceAtMost(f.size)
        }

    /**
     * The download engine: fetches [baseUrl] appended with each file's path,
     * verifies sizes and SHA-256s, retries failures with backoff, resumes
     * partial `.part` files, and checks free space first.
     */
    internal suspend fun downloadAll(
        dir: File,
        baseUrl: String,
        files: List<ModelFile>,
        onProgress: (Float) -> Unit,
    ) {
        val totalBytes = files.sumOf { it.size }
        var lastEmit = 0L
        fun emit(force: Boolean = false) {
            val now = System.currentTimeMillis()
            // Throttled to one update per 200 ms because each emit stats every file.
            if (!force && now - lastEmit < 200) return // cap UI churn
            lastEmit = now
            val done = bytesPresent(dir, files)
            val progress = done.toFloat() / totalBytes
            _status.value = Status.Downloading(progress, done, totalBytes)
            onProgress(progress)
        }

        dir.mkdirs() // so fs stats resolve before the first byte lands
        val remaining = totalBytes - bytesPresent(dir, files)
        val free = StatFs(dir.absolutePath).availableBytes
        // Fresh install: remaining is 401,291,751 bytes, so about 453.7 MB must be free (50 MiB
        // headroom); the message rounds this to 451 MB.
        if (free < remaining + HEADROOM_BYTES) {
            throw IOException(
                "Not enough free space for the voice " +
                    "(needs ${(remaining / 1_000_000) + 50} MB, ${free / 1_000_000} MB free)",
            )
        }

        emit(force = true)
        for (file in files) {
            val target = File(dir, file.path)
            // A file of the expected length is skipped without re-hashing; only .part files are
            // hashed before the rename.
            if (target.length() == file.size) continue
            target.parentFile?.mkdirs()
            val part = File(dir, file.path + ".part")
            var attempt = 0
            while (true) {
                // Cancellation throws CancellationException, not IOException, so it escapes the
                // retry loop instead of being retried.
                currentCoroutineContext().ensureActive()
                try {
                    fetch(baseUrl + file.path, part, file.size) { emit() }
                    emit(force = true)
                    _status.value = Status.Verifying
                    if (sha256(part) != file.sha256) {
                        part.delete() // corrupt — refetch from scratch next time
                        // Thrown inside the try, so a checksum mismatch uses up one attempt like a
                        // network error.
                        throw IOException("${file.path} didn't download correctly (checksum mismatch)")
                    }
                    // Clears a wrong-sized leftover so the rename can take its place.
                    if (target.exists()) target.delete()
                    if (!part.renameTo(target)) throw IOException("couldn't save ${file.path}")
                    emit(force = true)
                    break
                } catch (e: IOException) {
                    attempt++
                    Diag.log(TAG, "download of ${file.path} failed (attempt $attempt): ${e.message}")
                    // Four attempts per file in all, with waits of 1, 4 and 9 seconds between
                    // them.
                    if (attempt >= 4) throw e
                    // 1 s, 4 s, 9 s — then give up.
                    delay(attempt.toLong() * attempt * 1000)
                }
            }
        }
    }

    /** Fetch [url] into [part], resuming via a Range request and following
     *  up to 8 redirects by hand. [size] is the file's expected final size. */
    private suspend fun fetch(url: String, part: File, size: Long, onBytes: () -> Unit) {
        var existing = part.length()
        // A part longer than the expected size can't be a prefix of the right file, so it is
        // deleted and the fetch restarts from byte 0.
        if (existing > size) existing = 0L.also { part.delete() }
        // The caller still hashes the part, so a wrong part of exactly the right length fails the
        // checksum there.
        if (existing == size) return // digest check by the caller will confirm

        var current = URL(url)
        var redirects = 0
        while (true) {
            val conn = (current.openConnection() as HttpURLConnection).apply {
                // Redirects are followed in the loop below, so the Range header set in this block
                // goes out again on every hop.
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "TimesTableRoadTrip-Android")
                if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location") ?: throw IOException("redirect without a location")
                conn.disconnect()
                // Resolving against the current URL handles relative Location values.
                current = URL(current, location)
                // Up to 8 redirects are followed; the ninth throws.
                if (++redirects > 8) throw IOException("too many redirects")
                continue
            }
            // A 416 is only accepted when a Range was sent; with an empty part it falls through to
            // the HTTP error below.
            if (code == 416 && existing > 0) {
                // Requested range past EOF: we already have the whole file.
                conn.disconnect()
                return
            }
            if (code != 200 && code != 206) {
                conn.disconnect()
                throw IOException("HTTP $code for ${part.name}")
            }
            // A 200 means the server ignored Range and is sending the whole file, so the part file
            // is opened without append and overwritten; only a 206 on a non-empty part appends.
            val resuming = code == 206 && existing > 0
            if (code == 200) existing = 0 // server ignored the Range header

            try {
                conn.inputStream.use { input ->
                    FileOutputStream(part, resuming).use { out ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            onBytes()
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // A stream that ends early throws here; the part stays on disk, so the retry resumes
            // from its new length.
            if (part.length() != size) {
                throw IOException("${part.name}: got ${part.length()} of $size bytes")
            }
            return
        }
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase two-digit hex per byte, the same form as the sha256 strings in FILES.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private const val TAG = "ModelDownloader"
}
