package com.brateza.timestableroadtrip.listen

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.brateza.timestableroadtrip.diag.Diag

/**
 * The game's hold on the phone's audio. A round takes audio focus ([activate]) so music and
 * other apps fall quiet while questions are asked and answers heard, and gives it back
 * ([deactivate]) when the round is over. Losing focus to something else (a call, another app's
 * sound) calls [onInterrupted], which pauses a running round.
 */
object AudioSetup {

    /** How the game's voice and sounds are played: speech for a game. */
    internal val attributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /** A static track holding [samples] (16-bit mono at [sampleRate]), ready to play with [attributes]. */
    internal fun staticTrack(samples: ShortArray, sampleRate: Int): AudioTrack {
        // Little-endian bytes, as the track takes them.
        val bytes = ByteArray(samples.size * 2)
        for ((i, s) in samples.withIndex()) {
            bytes[2 * i] = s.toInt().toByte()
            bytes[2 * i + 1] = (s.toInt() shr 8).toByte()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.size)
            .build()
        track.write(bytes, 0, bytes.size)
        return track
    }

    /** Called on the main thread when another app or a call takes the audio away. */
    var onInterrupted: (() -> Unit)? = null

    /**
     * Set by [Listener] while the microphone is open. The recogniser takes audio focus for itself
     * while it listens, and that loss is not an interruption.
     */
    internal var listening = false

    private var audio: AudioManager? = null
    private var active = false
    private var held = false

    // Transient: the round is a stretch of the user's time, after which other audio resumes.
    private val request: AudioFocusRequest by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener({ change -> focusChanged(change) }, Handler(Looper.getMainLooper()))
            .build()
    }

    fun install(app: Application) {
        audio = app.getSystemService(AudioManager::class.java)
    }

    /** Take audio focus for a round. */
    fun activate() {
        active = true
        take()
    }

    /** Give the audio back: the round is over. */
    fun deactivate() {
        // Abandoned even when not held: after a transient loss the request still waits in the
        // system's focus stack and would take the audio back when the other sound ends.
        if (active || held) audio?.abandonAudioFocusRequest(request)
        active = false
        held = false
    }

    /** About to open the microphone: take the audio back if it was lost (after a call, say). */
    fun forListening() {
        if (!held) take()
    }

    private fun take() {
        val a = audio ?: return
        held = a.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!held) Diag.log("🔈 audio focus not granted")
    }

    private fun focusChanged(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> held = true
            // Ducking is fine: the game speaks over the quieted sound.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {}
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                held = false
                if (active && !(listening && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) onInterrupted?.invoke()
            }
        }
    }
}
