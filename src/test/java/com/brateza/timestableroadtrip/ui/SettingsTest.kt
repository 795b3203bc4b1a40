/*
 * Checks the settings screen: the voice speed slider and its saved value, the spoken preview, the
 * voice download and licence screens. It also checks that the diagnostic log is trimmed and sent
 * through a share chooser.
 */
package com.brateza.timestableroadtrip.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.GameSettings
import com.brateza.timestableroadtrip.core.Store
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.voice.ModelDownloader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun savedSpeed() = Store.load("settings", GameSettings()).voiceSpeed

    @Test fun voiceSpeedHearItDownloadAndLicence() {
        phoneVoiceReady()
        rule.addPlayer("Ann")
        rule.tap("⚙️ Settings")
        // Setting the slider to 1.12 is expected to save 1.1.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.12f) }
        assertEquals(1.1f, savedSpeed())
        rule.tap("🔊 Hear it")
        // The preview greets the first player by name.
        assertEquals("Hi Ann! What is 7 times 8?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Normal resets the speed to 1.0 and is then hidden.
        rule.onNodeWithText("Normal").performClick()
        rule.onNodeWithText("Normal").assertDoesNotExist()
        assertEquals(1.0f, savedSpeed())

        rule.onNodeWithText(voiceStatusLine(ModelDownloader.status.value, false)).assertExists()
        rule.first("⬇️ Download Sunny's voice").assertIsEnabled()
        rule.tap("Read the voice model license")
        rule.onNodeWithText("The full licence text", substring = true).assertExists()
        // The first Done closes the licence, and the second leaves settings for the setup screen.
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("GAME VOICE").assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Start").assertExists()
    }

    @Test fun diagnosticLogIsTrimmedAndReported() {
        // About 450 lines of just over 1000 characters each push the log past 400,000 characters,
        // so it has to be trimmed.
        repeat(450) { Diag.log("old line $it " + "x".repeat(1000)) }
        Diag.log("newest line")
        awaitLog("newest line")
        val file = File(rule.activity.filesDir, "diagnostics.log")
        assertTrue(file.length() in 200_000..400_000)
        // The oldest lines are the ones that get dropped.
        assertFalse("old line 0 " in Diag.read())

        rule.tap("⚙️ Settings")
        rule.tap("🐞 Report a problem")
        // Report a problem opens a chooser that wraps a send intent.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("What happened"))
        assertTrue(text.endsWith("newest line\n"))
        // The report carries only the log's tail: it ends with the newest line and stays under
        // 61,000 characters.
        assertTrue(text.length < 61_000)
    }
}
