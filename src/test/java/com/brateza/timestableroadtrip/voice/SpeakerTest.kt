/*
 * Tests Speaker under Robolectric with both the phone's TextToSpeech and the on-device neural
 * voice. NeuralVoice's static instance is cleared by reflection so it rereads the model directory
 * as after a process start. The @After step deletes the model files, clears the instance again and
 * puts ModelDownloader's status back to NotDownloaded, so no test sees another's model. TTS init
 * is driven by hand through the shadow's init listener.
 */
package com.brateza.timestableroadtrip.voice

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeakerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each Speaker makes its own TextToSpeech, so this reads the shadow of the most recent one and
     * must be used after the Speaker is constructed.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** A fresh NeuralVoice for this test's app, as after a process start. */
    private fun restart() = NeuralVoice::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /** Runs [block] on the main thread, letting the looper's clock run, until it ends. */
    private fun onMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main.immediate).launch(start = CoroutineStart.UNDISPATCHED) { block() }
        // Polls up to 2000 times, each sleeping 5 ms of real time and advancing the main looper 20
        // ms, so about 40 s of looper time before failing.
        repeat(2000) { if (job.isCompleted) return; Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        error("still speaking")
    }

    private fun until(cond: () -> Boolean) {
        // Waits up to 400 polls of 25 ms, about 10 s of real time, for work off the test thread,
        // such as isReady turning true.
        repeat(400) { if (cond()) return; Thread.sleep(25) }
        error("timed out")
    }

    @After
    fun forget() {
        ModelDownloader.modelDir(app).deleteRecursively()
        restart()
        @Suppress("UNCHECKED_CAST")
        val status = ModelDownloader::class.java.getDeclaredField("_status").apply { isAccessible = true }.get(null) as MutableStateFlow<ModelDownloader.Status>
        status.value = ModelDownloader.Status.NotDownloaded
    }

    @Test
    fun phoneVoiceSpeaksWithoutTheModelAndStopCutsIt() {
        restart()
        val speaker = Speaker(app)
        assertFalse(speaker.usesNaturalVoice)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Started undispatched, so say() has already begun before stop() runs; idling the looper
        // then lets say() return after the stop.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch(start = CoroutineStart.UNDISPATCHED) { speaker.say("What's 6 times 7?") }
        speaker.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(job.isCompleted && tts.isStopped)
        assertEquals(listOf("What's 6 times 7?"), tts.spokenTextList)
    }

    @Test
    fun neuralVoiceMakesCachesAndReusesLines() {
        val dir = ModelDownloader.modelDir(app)
        // Each model file gets its declared size with no real content, and the .complete marker
        // for the current REVISION is written; with these in place the test expects
        // usesNaturalVoice after the restart.
        for (f in ModelDownloader.FILES) RandomAccessFile(File(dir, f.path).apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(f.size) }
        val marker = File(dir, ".complete-${ModelDownloader.REVISION}").apply { writeText("x") }
        restart()
        val speaker = Speaker(app).apply { voiceIdentifier = "st:M4" }
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(speaker.usesNaturalVoice)

        // A knownByApp line is made sentence by sentence; warm-up waits while idlePaused.
        val line = "Not quite. 6 times 7 is 42."
        speaker.prepare(line, knownByApp = true)
        until { speaker.isReady("Not quite.") && speaker.isReady("6 times 7 is 42.") }
        speaker.idlePaused = true
        speaker.prepare("Let's go!", warmed = true)
        Thread.sleep(300)
        // While idlePaused is set, the warmed line is not made within 300 ms; clearing the flag
        // lets the queued line finish.
        assertFalse(speaker.isReady("Let's go!"))
        speaker.idlePaused = false
        until { speaker.isReady("Let's go!") }
        // Three cached .wav files: one for each sentence of the knownByApp line plus one for
        // "Let's go!", and none for the whole line.
        assertEquals(3, File(app.cacheDir, "voice").listFiles()!!.count { it.name.endsWith(".wav") })

        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        onMain { speaker.say(line, knownByApp = true) }
        val pcm = listOf("Not quite.", "6 times 7 is 42.").sumOf { Wav.decode(runBlocking { NeuralVoice.shared(app).wav(it, "M4", 1f) }!!)!!.samples.size }
        // The listener counts bytes written to AudioTrack, so the test expects two bytes per
        // decoded sample across both sentences, and nothing sent to TTS.
        assertEquals(2 * pcm, played)
        assertTrue(tts.spokenTextList.isEmpty())
        // A line the model can't make (no such voice style) goes to the phone's voice.
        speaker.voiceIdentifier = "st:F9"
        onMain { speaker.say("Hello there.") }
        assertEquals(listOf("Hello there."), tts.spokenTextList)

        // After a restart the cached line is reused from disk, with the model gone.
        val saved = runBlocking { NeuralVoice.shared(app).wav("Let's go!", "M4", 1f) }!!
        marker.delete(); restart()
        val voice = NeuralVoice.shared(app)
        assertFalse(voice.isAvailable())
        // With the marker gone the model is unavailable, yet the line cached earlier is still read
        // back byte for byte, while an uncached line gives null.
        assertArrayEquals(saved, runBlocking { voice.wav("Let's go!", "M4", 1f) })
        assertNull(runBlocking { voice.wav("Something new.", "M4", 1f) })
    }
}
