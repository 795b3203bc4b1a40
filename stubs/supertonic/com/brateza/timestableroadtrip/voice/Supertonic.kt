// Stand-in for Supertonic's ONNX inference helper (the voice model maker's code, which runs the
// model's four ONNX sessions): neither it nor the model can be had here. It checks the model
// folder's files exist, as the real loader opens them, and makes plain tones from the text (one
// per word, pauses at punctuation) instead of speech, so NeuralVoice's queues, caches and Wav
// code run. Compiled with the main sources.
package com.brateza.timestableroadtrip.voice

import ai.onnxruntime.OrtEnvironment
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

object Supertonic {

    /** The files the model's folder ("onnx") must hold. */
    private val MODEL_FILES = listOf(
        "duration_predictor.onnx", "text_encoder.onnx", "vector_estimator.onnx", "vocoder.onnx",
        "tts.json", "unicode_indexer.json",
    )

    /** Load the text-to-speech model from [dir]. [env] is where the real helper opens its sessions. */
    fun loadTextToSpeech(dir: File, env: OrtEnvironment): TextToSpeech {
        for (name in MODEL_FILES) {
            val f = File(dir, name)
            if (!f.isFile) throw FileNotFoundException("model file missing: ${f.path}")
        }
        return TextToSpeech()
    }

    /** Load one voice style ("voice_styles/F1.json"). */
    fun loadVoiceStyle(file: File, env: OrtEnvironment): Style {
        if (!file.isFile) throw FileNotFoundException("voice style missing: ${file.path}")
        // F voices sit higher than M voices; the number moves the pitch a little.
        val name = file.nameWithoutExtension
        val n = name.drop(1).toIntOrNull() ?: 1
        val pitch = if (name.startsWith("M")) 105.0 + 8 * n else 200.0 + 12 * n
        return Style(pitch)
    }

    /** A voice style: here just the voice's base pitch in Hz. */
    class Style internal constructor(internal val pitch: Double) {
        fun close() {}
    }

    /** What [TextToSpeech.call] makes: mono samples and the spoken length in seconds. */
    class Result(val wav: FloatArray, val duration: Float)

    class TextToSpeech internal constructor() {
        val sampleRate: Int = 44100
        private var closed = false

        /**
         * Make [text] in [style] at [speed] (1.0 normal). [lang] and [steps] (the model's
         * denoising steps) have no part in plain tones.
         */
        fun call(text: String, lang: String, style: Style, steps: Int, speed: Float): Result {
            check(!closed) { "TextToSpeech is closed" }
            val out = ArrayList<Float>()
            fun silence(secs: Double) { repeat((secs / speed * sampleRate).toInt()) { out.add(0f) } }
            silence(0.1)
            val words = Regex("[A-Za-z0-9']+|[.,!?;:]").findAll(text).map { it.value }.toList()
            for ((i, w) in words.withIndex()) {
                if (!w[0].isLetterOrDigit()) { silence(if (w == ",") 0.15 else 0.3); continue }
                // Each word's pitch comes from its letters; a question's last word rises.
                val step = (w.lowercase().sumOf { it.code } % 5 - 2) * 0.06
                val rise = if (words.getOrNull(i + 1) == "?") 0.25 else 0.0
                val freq = style.pitch * (1 + step + rise)
                val n = ((0.05 + 0.06 * w.length) / speed * sampleRate).toInt()
                val fade = min(n / 2, sampleRate / 100)
                for (k in 0 until n) {
                    val edge = min(k, n - 1 - k)
                    val env = if (edge < fade) edge.toDouble() / fade else 1.0
                    val x = 2 * PI * freq * k / sampleRate
                    out.add((0.3 * env * (0.7 * sin(x) + 0.3 * sin(2 * x))).toFloat())
                }
                silence(0.04)
            }
            silence(0.1)
            return Result(out.toFloatArray(), out.size.toFloat() / sampleRate)
        }

        fun close() { closed = true }
    }
}
