/*
 * Plays a whole division game with the keypad for Ann and Ben, then replays it and ends it early.
 * Because step turns Compose auto-advance off, each action is followed by a step so that timers,
 * feedback and turn changes move on. The helpers read the question from its text and type the
 * integer quotient key by key.
 */
package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Store
import com.brateza.timestableroadtrip.game.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoundTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matching on a click action picks the keypad key rather than plain text that shows the same
     * digit.
     */
    private fun key(k: String) = rule.onNode(hasText(k) and hasClickAction()).performClick()
    private fun problem() = rule.onNode(hasText(" ÷ ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
    /**
     * For "12 ÷ 3" with offset 1 this types 5 then ✓; with offset 0 it types the right answer, 4.
     */
    private fun answer(offset: Int = 0) {
        val (a, b) = problem().split(" ÷ ").map { it.toInt() }
        for (c in (a / b + offset).toString()) key("$c")
        key("✓"); rule.step()
    }
    private fun start(label: String) {
        rule.first(label).performScrollTo(); rule.step()
        rule.first(label).performClick(); rule.step(300)
    }
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test fun twoPlayerKeypadRoundToResultsAndBack() {
        phoneVoiceReady()
        for (n in listOf("Ann", "Ben", "Cy", "Di", "Ed")) rule.addPlayer(n)
        // Tapping a listed player toggles them off, shown by ⬜. With Ed, Cy and Di off, only Ann
        // and Ben play.
        rule.tap("Ed")
        rule.first("Ed").assert(hasText("⬜"))
        rule.tap("Cy"); rule.tap("Di")
        rule.tap("÷"); rule.tap("5"); rule.tap("⌨️ Keypad")
        start("Start")

        // Ann misses (after fixing a typo with ⌫), Ben skips: each gets the fact and a tip.
        rule.onNode(hasText("Ann's turn", substring = true)).assertExists()
        val missed = problem()
        // A digit erased with ⌫ leaves the entry showing ? again.
        key("9"); key("⌫"); rule.step()
        rule.onNodeWithText("?").assertExists()
        // One above the quotient is a wrong answer, so Ann's first question is a miss.
        answer(offset = 1)
        rule.onNode(hasText("💡", substring = true)).assertExists()
        rule.onNodeWithText("0/1 · 0%").assertExists()
        rule.step(300)
        rule.onNode(hasText("Ben's turn", substring = true)).assertExists()
        val skipped = problem()
        rule.onNodeWithText("Skip").performClick(); rule.step()
        rule.onNode(hasText("💡", substring = true)).assertExists()
        assertTrue(spoken().startsWith("Skipped. "))
        rule.step(300)

        // Pause holds Ann's question until Resume.
        val asked = problem()
        rule.onNodeWithText("Pause").performClick(); rule.step(2000)
        rule.onNodeWithText("Resume").performClick(); rule.step(300)
        assertEquals(asked, problem())
        // Turns 1 and 2 were played above. Odd turns are Ann's and even turns are Ben's, five
        // each.
        for (turn in 3..10) {
            val who = if (turn % 2 == 1) "Ann" else "Ben"
            rule.onNode(hasText("$who's turn", substring = true)).assertExists()
            // Each missed question comes back as that player's last one.
            if (turn >= 9) assertEquals(if (who == "Ann") missed else skipped, problem())
            answer()
            // The tenth answer ends the game, so no feedback line is checked for it.
            if (turn < 10) rule.onNode(hasText("Correct! +", substring = true) or hasText("Lightning! +", substring = true)).assertExists()
            rule.step(300)
        }

        assertEquals(Screen.results, rule.game.screen)
        assertTrue(rule.game.showConfetti)
        // Both end at 4/5: the first miss or skip counts, and the retry at the end is one of the
        // five questions.
        rule.onAllNodesWithText("4/5 right · 80%", substring = true).assertCountEquals(2)
        rule.onNodeWithText("To practise: $missed = ${missed.split(" ÷ ").let { it[0].toInt() / it[1].toInt() }}").assertExists()
        // Division rounds are stored under div.results, one per player, and nothing goes under
        // results.
        val rounds = Store.load("div.results", emptyList<RoundResult>())
        assertEquals(listOf(4 to 5, 4 to 5), rounds.map { it.right to it.asked })
        assertEquals(emptyList<RoundResult>(), Store.load("results", emptyList<RoundResult>()))
        assertEquals(2, Store.load("div.memory", emptyMap<String, Map<String, Fact>>()).size)
        awaitLog("── game started: Ann, Ben · 5 each · tap · division")
        awaitLog("── game finished: Ann 4/5, Ben 4/5")

        // Play again, then back asks before ending; End ends at once; Home returns to setup.
        start("Play again")
        answer(); rule.step(300)
        // Pressing back during a round asks for confirmation instead of leaving.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.step()
        rule.onNodeWithText("End the game early?").assertExists()
        rule.onNodeWithText("Keep going").performClick(); rule.step()
        assertEquals(Screen.playing, rule.game.screen)
        rule.onNodeWithText("End").performClick(); rule.step(300)
        rule.onNodeWithText("Game ended").assertExists()
        rule.mainClock.autoAdvance = true
        rule.tap("🏠 Home")
        rule.onNodeWithText("Start").assertExists()
        // There are still two saved rounds, so the game ended early added none.
        assertEquals(2, Store.load("div.results", emptyList<RoundResult>()).size)
    }
}
