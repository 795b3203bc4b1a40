package com.brateza.timestableroadtrip.ui

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.brateza.timestableroadtrip.GameViewModel
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.game.Game
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Drives MainActivity as a user would (shared by the screen tests). */
typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

val AppRule.game: Game get() = ViewModelProvider(activity)[GameViewModel::class.java].game

/** The phone's voice is up (Robolectric's TextToSpeech never calls onInit by itself). */
fun phoneVoiceReady() =
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

/** The first node showing [text] (setup shows names and signs again on its board). */
fun AppRule.first(text: String) = onAllNodesWithText(text).onFirst()

fun AppRule.tap(text: String) { first(text).performScrollTo().performClick() }

fun AppRule.addPlayer(name: String) {
    tap("➕ Add a player")
    onNode(hasSetTextAction()).performTextInput(name)
    onNodeWithText("Save").performClick()
}

/** Lets [ms] pass on both the main looper and the Compose clock (the round's timer bar never idles). */
fun AppRule.step(ms: Long = 0) {
    mainClock.autoAdvance = false
    for (i in 0..ms / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); mainClock.advanceTimeByFrame() }
}

/** Waits for Diag's writer thread to put [line] in the log. */
fun awaitLog(line: String) {
    val end = System.currentTimeMillis() + 5000
    while (line !in Diag.read() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue("log lacks: $line", line in Diag.read())
}
