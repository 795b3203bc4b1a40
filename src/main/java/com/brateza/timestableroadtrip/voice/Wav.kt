package com.brateza.timestableroadtrip.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.text.Charsets

/**
 * Minimal 16-bit mono PCM WAVE encoding and decoding, plus a few helpers for
 * float sample buffers.
 */
object Wav {

    /** [samples] in mono [sampleRate] Hz as a WAVE file. */
    fun encode(samples: FloatArray, sampleRate: Int): ByteArray {
        val data = samples.size * 2
        val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8-byte header: 44 - 8 + data bytes.
        buf.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + data).put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16) // chunk size
            .putShort(1)                         // PCM
            .putShort(1)                         // mono
            .putInt(sampleRate)
            .putInt(sampleRate * 2)              // byte rate: rate * channels * 2 bytes
            .putShort(2)                         // block align: channels * 2 bytes
            .putShort(16)                        // bits per sample
        buf.put("data".toByteArray(Charsets.US_ASCII)).putInt(data)
        for (s in samples) {
            // Clamped first so loud samples don't wrap. 1.0 maps to 32767, and 0.5 truncates to
            // 16383.
            buf.putShort((s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        }
        return buf.array()
    }

    /** A parsed WAVE file. */
    class Pcm(val samples: ShortArray, val sampleRate: Int) {
        val seconds: Double get() = samples.size.toDouble() / sampleRate
    }

    /**
     * Parse a 16-bit mono PCM WAVE. Returns null for anything else, or when no
     * format chunk precedes the data chunk.
     */
    fun decode(data: ByteArray): Pcm? {
        if (data.size < 44) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(data, at, 4, Charsets.US_ASCII)
        if (tag(0) != "RIFF" || tag(8) != "WAVE") return null
        var rate = 0
        var pos = 12
        while (pos + 8 <= data.size) {
            val id = tag(pos)
            val size = buf.getInt(pos + 4)
            when (id) {
                "fmt " -> {
                    // PCM format code 1, one channel, 16 bits per sample only.
                    if (buf.getShort(pos + 8).toInt() != 1) return null
                    if (buf.getShort(pos + 10).toInt() != 1) return null
                    // Bits per sample sit 14 bytes into the chunk body, after format, channels,
                    // rate, byte rate and block align.
                    if (buf.getShort(pos + 22).toInt() != 16) return null
                    rate = buf.getInt(pos + 12)
                }
                "data" -> {
                    // A data chunk seen before any format chunk leaves the rate unknown.
                    if (rate == 0) return null
                    // Capped at the bytes actually present, so a truncated file yields the samples
                    // it has. An odd trailing byte is dropped.
                    val count = minOf(size, data.size - (pos + 8)) / 2
                    val samples = ShortArray(count)
                    buf.position(pos + 8)
                    buf.asShortBuffer().get(samples)
                    return Pcm(samples, rate)
                }
            }
            pos += 8 + size + (size and 1) // chunks are padded to an even length
        }
        return null
    }

    /**
     * Crop leading and trailing silence. Loudness is measured in 10 ms windows;
     * anything below 3% of the loudest window counts as silence.
     */
    fun trimSilence(s: FloatArray, rate: Int): FloatArray {
        val window = maxOf(1, rate / 100)
        // Inputs of four windows or less are too short to judge and come back as they are.
        if (s.size <= window * 4) return s

        val levels = ArrayList<Float>(s.size / window + 1)
        var i = 0
        while (i < s.size) {
            val end = minOf(s.size, i + window)
            var sum = 0f
            for (j in i until end) sum += s[j] * s[j]
            levels += sqrt(sum / (end - i))
            i = end
        }

        val peak = levels.maxOrNull() ?: return s
        if (peak <= 0f) return s
        val floor = peak * 0.03f

        var first = levels.indexOfFirst { it > floor }
        var last = -1
        for (k in levels.indices.reversed()) if (levels[k] > floor) {
            last = k
            break
        }
        if (first < 0 || last < 0) return s

        // Keep 5 windows before the first loud window and 18 after the last one.
        first = maxOf(0, (first - 5) * window)
        // Window last ends at (last + 1) * window, and 18 more windows of tail follow: 180 ms at
        // 48 kHz.
        last = minOf(s.size, (last + 19) * window)
        return if (first < last) s.copyOfRange(first, last)
        else s
    }

    /**
     * Scale [samples] so the peak sits at 0.97, with the gain capped at 6x.
     * Near-silent input is returned unchanged.
     */
    fun loud(samples: FloatArray): FloatArray {
        var peak = 0f
        for (s in samples) peak = maxOf(peak, abs(s))
        if (peak <= 1e-3f) return samples
        // A peak of 0.5 gets gain 1.94. A peak of 0.1 would need 9.7 and is held at 6.
        val gain = minOf(6f, 0.97f / peak)
        return FloatArray(samples.size) { samples[it] * gain }
    }
}
