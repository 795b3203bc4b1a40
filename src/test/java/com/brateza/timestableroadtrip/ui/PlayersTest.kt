/*
 * Drives the setup screen as a user would. The first test checks the first-launch labels, and that
 * the chosen mode, question count and input survive a restart. The second checks the rules for
 * name entry and the cap of ten players.
 */
package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.Store
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsSetupAndSettingsSurviveRestart() {
        for (t in listOf("WHO'S PLAYING? (UP TO 4)", "Add a player to start.", "PRACTISE", "QUESTIONS EACH", "🎤 Voice", "⌨️ Keypad"))
            rule.onNodeWithText(t).assertExists()
        // Start stays disabled until someone is added.
        rule.onNodeWithText("Start").assertIsNotEnabled()
        rule.addPlayer("Ann")
        rule.tap("÷"); rule.tap("15"); rule.tap("⌨️ Keypad")
        rule.onNodeWithText("Start").assertIsEnabled()

        // Restart: a new Game over a fresh store on the same SharedPreferences.
        rule.activity.viewModelStore.clear()
        // Clearing the view model store and re-initialising Store makes the recreated activity
        // build its Game from saved settings rather than from memory.
        Store.init(rule.activity.application)
        rule.activityRule.scenario.recreate()
        rule.first("Ann").assertExists()
        val s = rule.game.settings
        // Division, 15 questions each, and keypad, which means voice is off.
        assertEquals(listOf(Op.div, 15, false), listOf(s.mode, s.perPlayer, s.useVoice))
        assertEquals(listOf("Ann"), s.players.map { it.name })
    }

    @Test fun addPlayersUpToTen() {
        rule.tap("➕ Add a player")
        rule.onNodeWithText("Add a player").assertExists()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // A name of only spaces still leaves Save disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement(" Ann ")
        rule.onNodeWithText("🦊").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        rule.first("Ann").assertExists()
        rule.first("🦊").assertExists()
        // The spaces around the name are expected to be trimmed.
        assertEquals("Ann", rule.game.settings.players.single().name)

        // Nine more players bring the family to ten, after which adding is disabled.
        for (n in listOf("Ben", "Cy", "Di", "Ed", "Flo", "Gus", "Hal", "Ivy", "Jo")) rule.addPlayer(n)
        rule.first("Jo").assertExists()
        rule.onNodeWithText("➕ Add a player").performScrollTo().assertIsNotEnabled()
        assertEquals(10, rule.game.family.size)
    }
}
