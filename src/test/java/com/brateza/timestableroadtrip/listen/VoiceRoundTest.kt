/*
 * Drives voice rounds end to end through MainActivity, using Robolectric's speech recogniser and
 * text-to-speech shadows. Tests register a recognition service when needed, grant or deny the
 * microphone permission, and feed results or errors into the latest recogniser. They then step the
 * main looper until the game's state matches. Checks read the last phrase spoken, the player's
 * counts and the text on screen. They cover judging, redo, skip, silence, pausing by command or
 * audio focus, play again, keypad fallback and the microphone test.
 */
package com.brateza.timestableroadtrip.listen

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.brateza.timestableroadtrip.GameViewModel
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.game.MicState
import com.brateza.timestableroadtrip.game.Screen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Voice rounds and the mic test through MainActivity. While the game listens, the game screen's
 * timer waits on Robolectric's clock, which Compose's idling never moves: the round is then driven
 * through the main looper and the UI is read only where nothing is listening.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceRoundTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    /**
     * Resolved on each use from the activity's ViewModel, so it reaches the game the activity is
     * showing.
     */
    private val game get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].game
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * The most recent phrase handed to the text-to-speech shadow.
     */
    private val said get() = tts.spokenTextList.last()

    /**
     * click scrolls first, for nodes inside scrolling screens; tap clicks in place.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()

    /**
     * Registers a service that answers RecognitionService's interface, so speech recognition looks
     * available. Without it, both the game and the mic test report it missing.
     */
    private fun recognition() {
        val cn = ComponentName(app, "test.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun startVoiceRound() {
        // Settings change inside runOnIdle, giving one player and five questions.
        rule.runOnIdle { game.updateSettings { it.copy(players = listOf(PlayerConfig(name = "Ava")), perPlayer = 5) } }
        click("🎤 Voice")
        click("Start")
    }

    /** Runs the main looper in 50 ms steps until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // At most 1000 steps, about 50 simulated seconds. The failure message lists everything
        // said, which shows where the round stopped.
        repeat(1000) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        fail("timed out; said ${tts.spokenTextList}")
    }

    /**
     * The game's mic state and the listener must both show listening before a result is fed in.
     */
    private fun listening() = until { game.mic == MicState.listening && game.listener.isListening }

    private fun results(vararg texts: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) }

    private fun hear(vararg texts: String) {
        // Results go to the most recent recogniser. Idling lets the game's callbacks run before
        // the next check.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results(*texts))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Calls the listener of the latest audio focus request, as the system would on a focus change.
     */
    private fun focus(change: Int) =
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(change)

    @Test
    fun spokenAnswersAndCommandsAreJudged() {
        recognition()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startVoiceRound()
        // Init is reported only after Start, once the round has created the engine.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val p = { game.players[0] }
        fun question(): Triple<Int, Int, Int> {
            listening()
            // The problem text uses the × sign. The expected answer is worked out here rather than
            // read from the game.
            val (a, b) = Regex("(\\d+) × (\\d+)").find(game.problem)!!.destructured
            return Triple(a.toInt(), b.toInt(), a.toInt() * b.toInt())
        }
        assertTrue(tts.spokenTextList[0].startsWith("Let's go! Ava, you get 5 questions."))

        // 1: "say that again" repeats the question; the right answer among the readings scores.
        var (a, b, ans) = question()
        hear("say that again")
        assertEquals("$a times $b?", said)
        listening()
        // Given several readings, "um" parses to nothing and the next reading is taken.
        hear("um", "$ans")
        until { p().asked == 1 }
        assertTrue(p().right == 1 && p().points > 0)

        // 2: a wrong answer, then "Try again" gives one do-over that undoes the miss.
        question().let { a = it.first; b = it.second; ans = it.third }
        // One off from the answer: one is added below 100 and subtracted from 100 up. So 144 gives
        // 143 rather than 145, which the parser drops at a 144 limit.
        hear("${if (ans < 100) ans + 1 else ans - 1}")
        until { game.canRedo }
        assertTrue(said.startsWith("Not quite. $a times $b is $ans."))
        // The redo takes back the counted question: asked stays at 1, and after the right answer
        // misses is empty.
        tap("Try again")
        listening()
        assertEquals("Okay, try again. $a times $b?", said)
        assertEquals(1, p().asked)
        hear("$ans")
        until { p().asked == 2 }
        assertTrue(p().right == 2 && p().misses.isEmpty())

        // 3: "skip this one" skips ("one" is not an answer here).
        question()
        // Read as the skip command, so the trailing "one" is not taken as the answer 1.
        hear("skip this one")
        until { p().asked == 3 }
        assertTrue(said.startsWith("Skipped. ") && p().misses.size == 1)

        // 4: silence reprompts once, then counts as a miss; a no-match just listens on.
        question().let { a = it.first; b = it.second }
        // A no-match keeps the recogniser listening. The reprompt, and then the miss, come only as
        // silence runs on the game's timers, which until advances.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.usingVoice && game.listener.isListening)
        until { said == "I didn't hear that. $a times $b?" }
        until { p().asked == 4 }
        assertTrue(p().right == 2 && p().misses.size == 2)

        // 5: "pause" and a lost audio focus pause the round (the recogniser's own brief focus
        // loss does not); Resume goes on.
        ans = question().third
        hear("wait")
        assertTrue(game.paused)
        tap("Resume")
        listening()
        // A transient loss, like the recogniser's own, must not pause. A full loss does pause, and
        // the game says so.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(game.paused)
        focus(AudioManager.AUDIOFOCUS_LOSS)
        until { said == "Paused. Tap resume when you're ready." }
        tap("Resume")
        listening()
        hear("$ans")
        // On the results screen the game listens again, for the play-again command.
        until { game.screen == Screen.results && game.listener.isListening }
        assertTrue(p().right == 3 && p().asked == 5)
        shown("🎉 Round over!")
        assertTrue(said.endsWith("Say play again for another round."))

        // On the results screen "play again" starts another round.
        hear("let's play again")
        // The intros are counted: a second "Let's go!" shows that a new round began.
        until { game.screen == Screen.playing && tts.spokenTextList.count { it.startsWith("Let's go!") } == 2 }
        // Quit ends the round and its listening before the test finishes.
        game.quit()
    }

    @Test
    fun withoutMicOrRecognitionTheRoundFallsBackToKeypad() {
        // No permission was granted, so starting asks for RECORD_AUDIO. The test answers that
        // request itself with a denial.
        startVoiceRound()
        val ask = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        // The activity handles the answer through the deprecated callback, which is called
        // directly here.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shown("Voice answers need Microphone and Speech Recognition. Turn them on in Settings → Times Tables. Using the keypad for now.")
        // The keypad's check key shows that the round went on by tapping.
        shown("✓")
        tap("End")
        rule.runOnIdle { assertEquals(Screen.setup, game.screen) }

        // Allowed, but the phone has no speech recognition.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Permission is now granted but recognition() never ran, so after TTS init the game falls
        // back and says why.
        click("Start")
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        until { game.mic == MicState.tap }
        assertEquals("I can't hear right now, so let's tap the answers.", said)
        // Pausing shows the fallback reason on screen.
        game.pauseTapped()
        shown("Couldn't use the microphone, so we switched to tapping.")
        shown("✓")
        game.quit()
    }

    @Test
    fun micTestReportsWhatItHeard() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("⚙️ Settings")
        click("🎤 Test the microphone")
        // The check waits on TTS init. Without a recognition service it then reports recognition
        // as unavailable.
        shown("Checking…")
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shown("❌ Voice recognition isn't available right now. Check that the phone has a speech recognition service (like Google's) turned on.")

        recognition()
        click("🎤 Test the microphone")
        shown("Listening… say a number")
        assertEquals("Say a number, like fifty six.", said)
        // Partial results update the status before the final result arrives.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(results("fifty"))
        shown("Hearing “fifty”…")
        hear("fifty six")
        shown("✅ Heard 56 (“fifty six”).")
        // The spoken confirmation is checked only after the UI settles.
        rule.waitForIdle()
        assertEquals("I heard 56. Ready to play!", said)
    }
}
