package com.brateza.timestableroadtrip.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.voice.ModelDownloader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tracks whether Sunny's voice model is present and downloads it, either on request
 * or once by itself when the phone is on an unmetered connection.
 */
object VoiceDownload {

    /**
     * Main.immediate keeps every write to the Compose state on the main thread, and SupervisorJob
     * keeps the scope usable after a failed child.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var ready by mutableStateOf(false)
        private set
    var running by mutableStateOf(false)
        private set
    private var autoTried = false

    fun refresh(context: Context) {
        ready = ModelDownloader.isReady(context)
    }

    /** True when the active network has internet and is wifi, ethernet or otherwise unmetered. */
    fun onWifi(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                !cm.isActiveNetworkMetered)
    }

    /** Download the voice unasked if we're on wifi and it isn't there yet. */
    fun autoStart(context: Context) {
        refresh(context)
        if (ready || running || autoTried) return
        // Decided once per process, not once per network.
        autoTried = true
        if (onWifi(context)) start(context)
    }

    fun start(context: Context) {
        if (running) return
        // Only the application context is captured, so a running download never holds on to an
        // Activity.
        val app = context.applicationContext
        // Set before launching, so a second call arriving first returns at the guard.
        running = true
        scope.launch {
            try {
                Diag.log("🎙️ downloading Sunny's voice")
                ModelDownloader.download(app)
                // The model's presence is re-read instead of assumed, since download can return
                // without it.
                refresh(app)
                Diag.log(if (ready) "🎙️ Sunny's voice is ready" else "🎙️ voice download ended without the model")
            } catch (e: CancellationException) {
                // Cancellation is passed on, not logged as a failure.
                throw e
            } catch (e: Exception) {
                Diag.log("🎙️ voice download failed: ${e.message}")
            } finally {
                // Cleared on every outcome so a later start can retry.
                running = false
            }
        }
    }
}
