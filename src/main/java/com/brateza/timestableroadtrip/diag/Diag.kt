package com.brateza.timestableroadtrip.diag

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * In-app diagnostics log: an append-only text file on the device, written on a
 * background thread and readable back as text.
 */
object Diag {

    @Volatile
    private var file: File? = null

    /**
     * One thread runs every append and trim in submission order, so they never overlap; as a
     * daemon it never blocks process exit.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "diag.log").apply { isDaemon = true }
    }
    private val lock = Any()

    // Current activity, reported by the freeze watchdog. Updated via setStatus().
    private var status: String = "launching"

    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        file = File(context.filesDir, "diagnostics.log")
    }

    fun log(message: String) = write(message)

    /** Append a line AND mirror it to Android Logcat under [tag]: info level,
     *  or warning level with the stack trace when [error] is given. */
    fun log(tag: String, message: String, error: Throwable? = null) {
        val full = if (error == null) message else "$message (${error.javaClass.simpleName}: ${error.message})"
        try {
            if (error == null) Log.i(tag, full) else Log.w(tag, full, error)
        } catch (_: Throwable) {
            // Logcat never takes the app down
        }
        write("[$tag] $full")
    }

    /** Update the status reported by the freeze watchdog. */
    fun setStatus(s: String) {
        synchronized(lock) { status = s }
    }

    /** Timestamp a raw message line and append it to the log file off the
     *  calling thread. Trims the file when it grows large. */
    fun write(message: String) {
        // SimpleDateFormat is not thread-safe, so callers share it under its own lock; stamping
        // here records call time, not write time.
        val line = synchronized(stamp) { stamp.format(Date()) } + "  " + message + "\n"
        // Before init() there is no file and the line is dropped.
        val dest = file ?: return
        io.execute {
            try {
                dest.appendText(line)
                // Past 400,000 bytes the file is cut back to its newest 200,000.
                if (dest.length() > 400_000) trim(dest)
            } catch (_: Exception) {
                // Logging must never take the app down.
            }
        }
    }

    private fun trim(f: File) {
        // Keep ~200KB of the most recent entries.
        val bytes = f.readBytes()
        // Byte offset: a 400,500-byte file keeps bytes 200,500 onward; the cut can fall mid-line
        // or mid-character.
        val keep = maxOf(0, bytes.size - 200_000)
        f.writeBytes(bytes.copyOfRange(keep, bytes.size))
    }

    /** Current contents of the log, as text; empty if there is none. */
    fun read(): String {
        return try {
            file?.takeIf { it.exists() }?.readText() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    // ── Freeze watchdog and launch stamp

    private var watching = false

    // While backgrounded the watchdog does not check for freezes; switching
    // resets any pending freeze and the main-thread ping time.
    @Volatile
    var inBackground: Boolean = false
        set(v) {
            field = v
            stallStart = null        // a backgrounded stall never false-alerts
            // Restart the gap so time spent backgrounded isn't counted as a freeze.
            lastMainPing = SystemClock.uptimeMillis()
        }

    /** Main-thread ping time at which the current freeze began, or null when
     *  the screen is not frozen. */
    @Volatile
    private var stallStart: Long? = null
    @Volatile
    private var lastMainPing: Long = SystemClock.uptimeMillis()

    /** Idempotent — only the first call actually starts the watchdog. */
    fun startWatchdog(versionName: String, versionCode: Long) {
        if (watching) return
        watching = true

        val mainHandler = Handler(Looper.getMainLooper())
        val bg = Thread(Runnable {
            try {
                while (true) {
                    Thread.sleep(500)
                    // This ping only runs when the main thread is free, so a blocked main thread
                    // makes the gap grow.
                    mainHandler.post { lastMainPing = SystemClock.uptimeMillis() }
                    if (!inBackground) {
                        val gap = SystemClock.uptimeMillis() - lastMainPing
                        val currentStatus = synchronized(lock) { status }
                        // Read the volatile once so the null check and the subtraction below see
                        // the same value.
                        val stallStart = stallStart
                        if (gap > 2000 && stallStart == null) {
                            Diag.stallStart = lastMainPing
                            write("⚠️ SCREEN FROZEN for over 2s (status: $currentStatus)")
                        } else if (gap < 600 && stallStart != null) {
                            Diag.stallStart = null
                            // Measured from the last ping before the freeze: ping at 10,000 ms,
                            // recovery seen at 13,500 ms gives 3.5s.
                            val totalSecs = (SystemClock.uptimeMillis() - stallStart) / 1000.0
                            write(String.format(Locale.US, "⚠️ screen recovered after %.1fs frozen (status: %s)", totalSecs, currentStatus))
                        }
                    }
                }
            } catch (_: InterruptedException) {
                // stop watching when interrupted
            }
        }, "diag.watchdog")
        bg.setDaemon(true)
        bg.start()

        val release = Build.VERSION.RELEASE
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        write("── app launched · version $versionName ($versionCode) · Android $release · $manufacturer $model")
    }
}
