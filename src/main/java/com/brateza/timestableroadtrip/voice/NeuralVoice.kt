package com.brateza.timestableroadtrip.voice

import ai.onnxruntime.OrtEnvironment
import android.content.Context
import android.os.SystemClock
import com.brateza.timestableroadtrip.diag.Diag
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Voice backed by the on-device Supertonic model, with no internet needed to
 * speak.
 *
 * Model weights are not bundled in the APK; they are downloaded separately
 * ([ModelDownloader]). Until installed, [isAvailable] is false.
 *
 * The engine is loaded LAZILY on first use and stays resident until [unload].
 *
 * Every phrase is cached TWICE: in memory, and on disk under the app cache
 * (named from the SHA-256 of the phrase key: voice + speed + text), so each
 * phrase is synthesised only once across app restarts.
 *
 * All synthesis runs on ONE background thread, calling the model's raw
 * `call(...)`. Three queues feed the worker — now / soon / idle — so what
 * someone is waiting on jumps ahead of idle preloading.
 */
class NeuralVoice private constructor(context: Context) {
    /**
     * The application context is held so this process-wide singleton does not keep an Activity
     * alive.
     */
    private val appContext = context.applicationContext
    private val modelDir: File get() = ModelDownloader.modelDir(appContext)

    fun isAvailable(): Boolean = !failed && ModelDownloader.isReady(appContext)

    // ONE thread for all neural-voice work — loading the engine and making
    // phrases — named so logcat shows it as "supertonic-tts".
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "supertonic-tts").apply { priority = Thread.MAX_PRIORITY - 4 }
    }

    // only ever touched on the worker thread, so no lock needed
    private var ortEnv: OrtEnvironment? = null
    private var tts: Supertonic.TextToSpeech? = null
    private val styles = HashMap<String, Supertonic.Style>()

    @Volatile private var failed = false
    @Volatile var lastLoadMillis: Long = 0        // diagnostics: one-off engine load time
        private set

    /** Load the engine now (first call only). Safe to call repeatedly. */
    fun warmUp() { executor.execute { engine() } }

    /**
     * Let the resident engine and its voice styles go; the next voice line
     * reloads it. Runs on the worker thread, so synthesis already in progress
     * finishes first.
     */
    fun unload() {
        executor.execute {
            // With no engine loaded there is nothing to free. ortEnv is kept in either case and
            // reused on the next load.
            val t = tts ?: return@execute
            styles.values.forEach { runCatching { it.close() } }
            styles.clear()
            runCatching { t.close() }
            tts = null
            Diag.log(TAG, "voice model unloaded")
        }
    }

    private fun engine(): Supertonic.TextToSpeech? {
        tts?.let { return it }
        // failed is never reset. After one load error the engine is not retried and isAvailable()
        // stays false for the life of the process.
        if (failed || !ModelDownloader.isReady(appContext)) return null
        return try {
            val t0 = SystemClock.elapsedRealtime()
            // one OrtEnvironment, created once and shared by every session
            val env = ortEnv ?: OrtEnvironment.getEnvironment().also { ortEnv = it }
            val loaded = Supertonic.loadTextToSpeech(File(modelDir, "onnx"), env)
            tts = loaded
            lastLoadMillis = SystemClock.elapsedRealtime() - t0
            Diag.log(TAG, "voice model loaded in ${lastLoadMillis} ms")
            loaded
        } catch (t: Throwable) {
            failed = true; Diag.log(TAG, "voice model FAILED to load", t); null
        }
    }

    private fun style(voice: String): Supertonic.Style? {
        styles[voice]?.let { return it }
        // ortEnv exists only once engine() has succeeded, which synthesize() always calls first.
        val env = ortEnv ?: return null
        val loaded = runCatching {
            Supertonic.loadVoiceStyle(File(modelDir, "voice_styles/$voice.json"), env)
        }.onFailure { Diag.log(TAG, "voice style $voice failed to load", it) }.getOrNull() ?: return null
        styles[voice] = loaded
        return loaded
    }

    // --- disk cache --------------------------------------------------------------

    private val diskDir = File(appContext.cacheDir, "voice").apply { mkdirs() }

    private fun file(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
        // Only the first 16 digest bytes are used, giving a 32-character hex name.
        val stem = digest.take(16).joinToString("") { "%02x".format(it) }
        return File(diskDir, "$stem.wav")
    }

    /** Disk bytes validated; a torn/empty file from an interrupted write is deleted. */
    private fun savedFile(k: String): File? {
        val f = file(k)
        if (!f.exists()) return null
        // Anything shorter than a bare WAV header is treated as a torn write and removed.
        if (f.length() < MIN_WAV_BYTES) { f.delete(); return null }
        return f
    }

    private fun lookupLocked(k: String): ByteArray? {   // call under `lock`
        cache[k]?.let { return it }
        val f = savedFile(k) ?: return null
        // An unreadable file counts as a miss.
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
        // A disk hit is copied into memory so later lookups skip the file.
        rememberLocked(k, bytes)
        return bytes
    }

    /** Throw a phrase's audio away (memory + disk) so the next request re-synths it. */
    fun discard(text: String, voice: String, speed: Float) {
        val k = key(text, voice, speed)
        synchronized(lock) { cache.remove(k); file(k).delete() }
    }

    // in-memory phrase audio, bounded by count (300 entries)
    private val cache = LinkedHashMap<String, ByteArray>()
    private fun rememberLocked(k: String, d: ByteArray) {    // call under `lock`
        // LinkedHashMap keeps insertion order, so the first key is always the least recently
        // stored. Past 300 entries the oldest are evicted one by one.
        cache.remove(k); cache[k] = d                        // move to the newest position
        while (cache.size > 300) cache.remove(cache.keys.first())
    }

    /** True if this phrase is ready to play right now - from memory or disk. */
    fun isReady(text: String, voice: String, speed: Float): Boolean {
        val k = key(text, voice, speed)
        return synchronized(lock) { k in cache || savedFile(k) != null }
    }

    // --- background synthesis: three queues — now / soon / idle -----------------

    /** How urgently a phrase wants making. */
    enum class Priority {
        /** Someone is (about to be) waiting: jumps ahead of everything. */
        NOW,
        /** Background preload: queued behind waiting work. */
        SOON,
        /** Opportunistic warm-up: only touches the model when nothing else wants it. */
        IDLE,
    }

    private val lock = Any()
    private val urgent = ArrayDeque<Job>()      // NOW jobs
    private val background = ArrayDeque<Job>()  // SOON jobs
    private val idle = ArrayDeque<Job>()        // warm-up: nobody here is waiting
    private val inflight = HashSet<String>()    // keys queued or being made
    private val waiters = HashMap<String, CompletableDeferred<ByteArray?>>()
    private var workerRunning = false
    private var idlePausedFlag = false

    /**
     * Pause the IDLE warm-up queue. While paused the worker leaves idle jobs
     * queued and never starts new ones; synthesis already underway finishes.
     * [wav] / [request] at NOW/SOON are unaffected.
     */
    var idlePaused: Boolean
        get() = synchronized(lock) { idlePausedFlag }
        set(flag) { synchronized(lock) { idlePausedFlag = flag; wakeWorkerLocked() } }

    /**
     * Queue a phrase to be made. [voice] must already be resolved to a real model
     * style name (see [voiceKey]). Returns immediately; the result lands in the
     * memory and disk caches. Re-requesting a phrase already queued PROMOTES it
     * to a higher-priority queue. Key is identical to [wav]'s, so it genuinely
     * warms the real request.
     */
    fun request(text: String, voice: String, speed: Float, priority: Priority) {
        val k = key(text, voice, speed)
        synchronized(lock) {
            if (k in cache) return
            if (k in inflight) {
                // A job already taken by the worker sits in no queue, so nothing moves for it. It
                // still completes any waiter.
                val idleAt = idle.indexOfFirst { it.key == k }
                if (priority != Priority.IDLE && idleAt >= 0) {
                    // warm-up reached something wanted: queue it behind waiting work
                    val j = idle.removeAt(idleAt)
                    (if (priority == Priority.NOW) urgent else background).addLast(j)
                } else if (priority == Priority.NOW) {
                    // Only NOW lifts a SOON job. A repeated SOON or IDLE request leaves an
                    // existing job where it is.
                    val backgroundAt = background.indexOfFirst { it.key == k }
                    if (backgroundAt >= 0) urgent.addLast(background.removeAt(backgroundAt))
                }
                wakeWorkerLocked(); return
            }
            // a prior session may have already made and saved this exact phrase, and
            // this process only loads the disk cache on a MISS - so check it here or
            // the whole batch gets re-synthesised every run.
            if (savedFile(k) != null) return
            inflight.add(k)
            val job = Job(k, text, voice, speed)
            when (priority) {
                Priority.NOW -> urgent.addLast(job)
                Priority.SOON -> background.addLast(job)
                Priority.IDLE -> idle.addLast(job)
            }
            wakeWorkerLocked()
        }
    }

    /** "Make this soon" - waiting work before it, idle warm-up behind it. */
    fun prefetch(text: String, voice: String, speed: Float, priority: Priority = Priority.SOON) =
        request(text, voice, speed, priority)

    private fun wakeWorkerLocked() {   // call under `lock`
        val hasWork = urgent.isNotEmpty() || background.isNotEmpty() ||
            (idle.isNotEmpty() && !idlePausedFlag)
        // workerRunning keeps at most one work() loop submitted at a time. Extra wakes while it
        // runs only add to the queues it is already draining.
        if (hasWork && !workerRunning) { workerRunning = true; executor.execute { work() } }
    }

    /** Drop the queued warm-up batch. Phrases someone is waiting on
     *  (urgent/background) are untouched. */
    fun clearWarmUp() = synchronized(lock) { idle.forEach { inflight.remove(it.key) }; idle.clear() }

    /** How many warm-up phrases are still waiting to be made. */
    val warmUpRemaining: Int get() = synchronized(lock) { idle.size }

    /**
     * The audio for a phrase, made at NOW priority.
     *
     * Waits up to [limitSeconds] (default [WAIT_LIMIT_SECONDS]) for a phrase that
     * is still being made instead of giving up the instant it isn't ready.
     *
     * Returns null otherwise - nothing will make it, synthesis FAILED, or it did
     * not arrive within the bound.
     */
    suspend fun wav(
        text: String, voice: String, speed: Float,
        limitSeconds: Double = WAIT_LIMIT_SECONDS,
    ): ByteArray? {
        // This also promotes an IDLE or SOON job for the phrase to NOW before waiting on it.
        request(text, voice, speed, Priority.NOW)     // jump the queue; no-op if already made
        val k = key(text, voice, speed)
        val deferred = synchronized(lock) {
            lookupLocked(k)?.let { return it }        // disk hit survives restarts
            // request() leaves a phrase out of inflight only when it is already cached or saved,
            // or when it finished between the two locks. If neither cache finds it here, no job
            // will ever complete a waiter.
            if (k !in inflight) return null           // nothing will make it: give up immediately
            waiters.getOrPut(k) { CompletableDeferred() }
        }
        // wait for the worker to finish this phrase
        val out = withTimeoutOrNull((1000 * limitSeconds).toLong()) { deferred.await() }
        // A deferred that completed with null means the worker finished and failed. Only a
        // still-pending one means the phrase was too slow.
        if (out == null && !deferred.isCompleted) {   // a completed deferred means synthesis failed, already logged
            Diag.log(TAG, "voice not ready after ${limitSeconds}s, using the phone's voice: \"$text\"")
        }
        return out
    }

    private fun work() {
        while (true) {
            val job = synchronized(lock) {
                val next = urgent.removeFirstOrNull()
                    ?: background.removeFirstOrNull()
                    ?: if (idle.isNotEmpty() && !idlePausedFlag) idle.removeFirst() else null
                // workerRunning is cleared in the same locked step that finds every queue empty. A
                // request arriving just after sees false and starts a fresh work() loop, so no
                // wake-up is lost.
                if (next == null) workerRunning = false
                next
            }
            if (job == null) return
            val t0 = SystemClock.elapsedRealtime()
            val bytes = try {
                synthesize(job.text, job.voice, job.speed)
            } catch (t: Throwable) {
                Diag.log(TAG, "voice error for \"${job.text}\"", t); null
            }
            val ms = SystemClock.elapsedRealtime() - t0
            // Failures are still removed from inflight below, so a later request re-queues them.
            if (bytes == null) {
                Diag.log(TAG, "voice FAILED to make: \"${job.text}\"")
            } else if (ms > 2500L) {
                Diag.log(TAG, "voice slow: $ms ms to make \"${job.text}\"")
            }
            if (bytes != null) {
                // write to a temp file first so a torn write never looks like a finished clip
                runCatching {
                    val f = file(job.key)
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(bytes)
                    // If the rename fails, the temp file is removed. The clip stays in the memory
                    // cache but is made again after a restart.
                    if (!tmp.renameTo(f)) tmp.delete()
                }
            }
            // Cache, inflight and waiter updates happen in one locked step, so a concurrent wav()
            // either sees the cached bytes or finds its waiter.
            val deferred = synchronized(lock) {
                if (bytes != null) rememberLocked(job.key, bytes)
                inflight.remove(job.key)
                waiters.remove(job.key)
            }
            // The waiter is completed outside the lock so resumed callers never run while it is
            // held.
            deferred?.complete(bytes)
        }
    }

    /** Run the model's raw inference. MUST be called from the single worker
     *  thread (it touches [ortEnv]/[tts], which are un-synchronised on purpose). */
    internal fun synthesize(text: String, voice: String, speed: Float): ByteArray? {
        val t = engine() ?: return null
        val s = style(voice) ?: return null
        // The language is always "en", with TOTAL_STEPS inference steps for every phrase.
        val r = t.call(SpokenText.forVoice(text), "en", s, TOTAL_STEPS, speed)
        // Clamp to the spoken length the model reports and never past the buffer. At 44100 Hz and
        // a duration of 1.5 s that is 66150 frames, even if r.wav holds more.
        val frames = minOf((t.sampleRate * r.duration).toInt(), r.wav.size)
        if (frames <= 0) return null
        // trim the silence around the speech, then raise the level
        val speech = Wav.trimSilence(r.wav.copyOf(frames), t.sampleRate)
        return Wav.encode(Wav.loud(speech), t.sampleRate)
    }

    /** Run [block] on the worker thread and wait for its result. */
    internal fun <T> runOnWorker(block: () -> T): T = executor.submit(Callable { block() }).get()

    companion object {
        // How long [wav] waits for a phrase that is still being made.
        const val WAIT_LIMIT_SECONDS = 4.0
        private const val TAG = "NeuralVoice"
        // floor for trusting a disk cache entry: just the RIFF header — a torn write, not audio
        private const val MIN_WAV_BYTES = 44L

        const val TOTAL_STEPS = 8

        @Volatile private var instance: NeuralVoice? = null
        fun shared(context: Context): NeuralVoice =
            instance ?: synchronized(this) {
                instance ?: NeuralVoice(context).also { instance = it }
            }

        /** The neural voices the player can pick. */
        val options: List<Option> = listOf(
            Option("F1", "Sunny", "woman"),
            Option("F3", "Grace", "woman"),
            Option("F4", "Ruby", "woman"),
            Option("F5", "Ivy", "woman"),
            Option("M4", "Ben", "man"),
            Option("M5", "Theo", "man"),
            Option("F2", "Joy", "woman"),
            Option("M1", "Max", "man"),
            Option("M2", "Leo", "man"),
            Option("M3", "Sam", "man"),
        )

        /** The default voice, used when none is chosen. */
        const val defaultID: String = "st:F1"

        fun voiceKey(voiceID: String?): String? {
            val id = voiceID ?: defaultID
            // A null id falls back to defaultID, so it resolves to "F1".
            if (id.startsWith("st:")) return id.removePrefix("st:")
            // a Kokoro voice id → the default neural voice
            if (id.startsWith("kokoro:")) return "F1"
            // Any id with an unknown prefix yields null, and callers must not request it.
            return null
        }

        // Speed is fixed to three decimals in Locale.US, so 1.0 becomes "1.000" on every device
        // and never "1,000". Speeds that round alike share one cache entry and one file.
        internal fun key(text: String, voice: String, speed: Float) = "st2|$voice|${"%.3f".format(Locale.US, speed)}|$text"

        /** Numbers spelled out for speech (see [SpokenText]). */
        fun spellNumbers(text: String) = SpokenText.spellNumbers(text)
    }

    /** A neural voice the player can pick. */
    data class Option(val key: String, val name: String, val detail: String) {
        val id: String get() = "st:$key"
    }

    private class Job(val key: String, val text: String, val voice: String, val speed: Float)
}
