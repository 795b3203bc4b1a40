package com.brateza.timestableroadtrip.listen

import android.content.Context
import android.media.AudioTrack
import com.brateza.timestableroadtrip.diag.Diag
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Short sound cues, made as plain tones in code (no sound files): a note pair for a right
 * answer, a quick run up for a fast one, a low falling pair for a miss, a blip when the
 * microphone opens and a little fanfare at the end of a round.
 */
class Sfx(context: Context) {

    enum class Name { GOOD, FAST, BAD, LISTEN, WIN }

    // Each cue as notes: frequency in Hz (0 for a rest) and length in seconds.
    private val notes: Map<Name, List<Pair<Double, Double>>> = mapOf(
        Name.GOOD to listOf(1047.0 to 0.08, 1319.0 to 0.14),
        Name.FAST to listOf(1319.0 to 0.06, 1568.0 to 0.06, 2093.0 to 0.14),
        Name.BAD to listOf(330.0 to 0.15, 247.0 to 0.22),
        Name.LISTEN to listOf(880.0 to 0.07),
        Name.WIN to listOf(523.0 to 0.11, 659.0 to 0.11, 784.0 to 0.11, 0.0 to 0.04, 1047.0 to 0.32),
    )

    // One static track per cue, made the first time it plays.
    private val tracks = HashMap<Name, AudioTrack>()

    /** Play a cue from the start, cutting off an earlier play of the same cue. */
    fun play(name: Name) {
        try {
            val track = tracks[name] ?: make(name).also { tracks[name] = it }
            if (track.playState != AudioTrack.PLAYSTATE_STOPPED) track.stop()
            track.reloadStaticData()
            track.play()
        } catch (t: Throwable) {
            // A cue that can't play is left out; the game goes on without it.
            Diag.log(TAG, "sound $name failed", t)
        }
    }

    /** Free every track. */
    fun release() {
        for (t in tracks.values) runCatching { t.release() }
        tracks.clear()
    }

    private fun make(name: Name): AudioTrack = AudioSetup.staticTrack(render(notes.getValue(name)), RATE)

    /** The notes as 16-bit mono samples, each note faded in and out so it doesn't click. */
    private fun render(list: List<Pair<Double, Double>>): ShortArray {
        val frames = list.sumOf { (RATE * it.second).toInt() }
        val out = ShortArray(frames)
        var at = 0
        for ((freq, secs) in list) {
            val n = (RATE * secs).toInt()
            val fade = min(n / 2, RATE / 200) // 5 ms
            for (i in 0 until n) {
                val edge = min(i, n - 1 - i)
                val env = if (edge < fade) edge.toDouble() / fade else 1.0
                // A little of the octave above makes the tone less bare.
                val x = 2 * PI * freq * i / RATE
                val v = if (freq == 0.0) 0.0 else VOLUME * env * (0.8 * sin(x) + 0.2 * sin(2 * x))
                out[at++] = (v * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }

    private companion object {
        const val TAG = "Sfx"
        const val RATE = 22050
        const val VOLUME = 0.35
    }
}
