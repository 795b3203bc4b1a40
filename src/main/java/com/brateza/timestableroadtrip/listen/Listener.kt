package com.brateza.timestableroadtrip.listen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.brateza.timestableroadtrip.core.NumberParser
import com.brateza.timestableroadtrip.diag.Diag
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hears one answer at a time through the phone's speech recogniser. Call from the main thread.
 *
 * A listen ends on a number, a command (when asked for), one of the given phrases, the time
 * window running out, or [interrupt]. Speech that is none of these (a cough, "um") doesn't end
 * it: the recogniser is started again for the rest of the window.
 */
class Listener(private val context: Context) {

    /** What is being heard so far, as the recogniser's partial words arrive. */
    var onHeard: (String) -> Unit = {}

    /** True while a [listen] waits for an answer. */
    val isListening: Boolean get() = session != null

    private var recognizer: SpeechRecognizer? = null
    private var session: Session? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Listen for up to [seconds]. Numbers are read with [NumberParser] up to [maxAnswer]; when
     * the recogniser offers several readings, one giving [expect] is preferred ("for" or "four").
     * Commands count only when [commands] is on. Any of [phrases], heard as whole words, ends
     * the listen with that phrase.
     */
    suspend fun listen(
        seconds: Double, expect: Int?, commands: Boolean, maxAnswer: Int,
        phrases: List<String>? = null,
    ): HeardResult {
        // An earlier listen still open is ended first.
        interrupt(HeardResult.Nothing(HeardResult.Reason.QUIT, ""))
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Diag.log("🎤 speech recognition isn't available on this phone")
            return HeardResult.Nothing(HeardResult.Reason.UNAVAILABLE, "")
        }
        val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        val s = Session(expect, commands, maxAnswer, phrases)
        session = s
        AudioSetup.listening = true
        sr.setRecognitionListener(s)
        try {
            s.start()
            return withTimeoutOrNull((seconds * 1000).toLong()) { s.done.await() }
                ?: HeardResult.Nothing(HeardResult.Reason.TIMEOUT, s.heard)
        } finally {
            // A newer listen may already have taken over the recogniser.
            if (session === s) {
                main.removeCallbacksAndMessages(null)
                session = null
                AudioSetup.listening = false
                recognizer?.cancel()
            }
        }
    }

    /** End the open listen now with [result]. Does nothing when nothing is listening. */
    fun interrupt(result: HeardResult) {
        session?.done?.complete(result)
    }

    /** End any listen and let the recogniser go; the next [listen] makes a new one. */
    fun shutdown() {
        interrupt(HeardResult.Nothing(HeardResult.Reason.QUIT, ""))
        recognizer?.destroy()
        recognizer = null
    }

    private fun intent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
    }

    /** One listen: what it waits for, and the recogniser's callbacks for it. */
    private inner class Session(
        val expect: Int?, val commands: Boolean, val maxAnswer: Int, val phrases: List<String>?,
    ) : RecognitionListener {
        val done = CompletableDeferred<HeardResult>()
        /** The last words heard, kept for a listen that ends without an answer. */
        var heard = ""

        fun start() {
            if (session === this && !done.isCompleted) recognizer?.startListening(intent())
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (done.isCompleted) return
            val text = texts(partialResults).firstOrNull()?.takeIf { it.isNotBlank() } ?: return
            heard = text
            onHeard(text)
        }

        override fun onResults(results: Bundle?) {
            if (done.isCompleted) return
            val texts = texts(results)
            texts.firstOrNull()?.takeIf { it.isNotBlank() }?.let { heard = it; onHeard(it) }
            val r = judge(texts)
            // Not an answer: keep listening for the rest of the window.
            if (r != null) done.complete(r) else start()
        }

        override fun onError(error: Int) {
            if (done.isCompleted) return
            when (error) {
                // Silence, or sounds that weren't words: listen again.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> start()
                // The recogniser is still finishing an earlier session: try again shortly.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    recognizer?.cancel()
                    main.postDelayed({ start() }, 300)
                }
                else -> {
                    Diag.log("🎤 speech recognition failed (error $error)")
                    done.complete(HeardResult.Nothing(HeardResult.Reason.UNAVAILABLE, heard))
                }
            }
        }

        /** The answer in the recogniser's readings (best first), or null when there is none. */
        private fun judge(texts: List<String>): HeardResult? {
            if (phrases != null) {
                for (t in texts) {
                    val words = " " + t.lowercase().split(Regex("[^a-z0-9']+")).filter { it.isNotEmpty() }.joinToString(" ") + " "
                    phrases.firstOrNull { words.contains(" ${it.lowercase()} ") }?.let { return HeardResult.Phrase(it) }
                }
            }
            if (expect != null) {
                texts.firstOrNull { NumberParser.parse(it, maxAnswer) == expect }?.let { return HeardResult.Number(expect, it) }
            }
            for (t in texts) {
                NumberParser.parse(t, maxAnswer)?.let { return HeardResult.Number(it, t) }
                if (commands) NumberParser.command(t)?.let { return HeardResult.Command(it, t) }
            }
            return null
        }

        private fun texts(b: Bundle?): List<String> =
            b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
