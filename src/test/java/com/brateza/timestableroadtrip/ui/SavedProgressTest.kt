/*
 * Starts the app on progress seeded into Store, then checks the screens that read it. These are
 * editing and deleting a player, per-player stats, and the family board for this week and all
 * time. The last test names a player whose facts are stored but who is missing from the settings.
 */
package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.GameSettings
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Store
import com.brateza.timestableroadtrip.core.nowRef
import com.brateza.timestableroadtrip.game.Rounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app on stored progress: Ann and Ben, and answers of a player nobody named. */
@RunWith(RobolectricTestRunner::class)
class SavedProgressTest {
    /**
     * Fixed ids let the seeded settings, facts and rounds, and the assertions, all refer to the
     * same players.
     */
    companion object {
        const val ANN = "0A0A0A0A-0000-4000-8000-00000000000A"
        const val BEN = "0B0B0B0B-0000-4000-8000-00000000000B"
        const val LOST = "0C0C0C0C-0000-4000-8000-00000000000C"
    }

    /**
     * order = 0 runs this seeding before the compose rule at order 1 launches MainActivity, so the
     * app starts on this data.
     */
    @get:Rule(order = 0) val seed = object : ExternalResource() {
        override fun before() {
            Store.save("settings", GameSettings(players = listOf(PlayerConfig(ANN, "Ann", "🦖"), PlayerConfig(BEN, "Ben", "🦅"))))
            // The stats expectations count Ann's box-4 fact and both of Ben's box-3 facts as
            // automatic, but not Ann's 6x7.
            Store.save("memory", mapOf(
                ANN to mapOf("7x8" to Fact(box = 4, seen = 3, right = 3), "6x7" to Fact(seen = 1)),
                BEN to mapOf("2x3" to Fact(box = 3, seen = 2, right = 2), "3x4" to Fact(box = 3, seen = 2, right = 2)),
                LOST to mapOf("9x9" to Fact(box = 2, seen = 4, right = 3)),
            ))
            Store.save("div.memory", mapOf(ANN to mapOf("56/8" to Fact(box = 1, seen = 1, right = 1))))
            // Ten days of 86400 before the start of this week, so Ben's 300-point round counts
            // only in the all-time view.
            val longAgo = Rounds.weekStartRef() - 10 * 86400
            // The board counts these rounds, which have the final flag true, as wins.
            Store.save("results", listOf(RoundResult(ANN, nowRef(), 120, 8, 10, true), RoundResult(BEN, longAgo, 300, 10, 10, true)))
            Store.save("div.results", listOf(RoundResult(BEN, nowRef(), 50, 5, 10)))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Vertical position on screen, used to compare rank order on the board.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun editAndDeleteAPlayer() {
        // The first Edit belongs to Ann, the first seeded player.
        rule.tap("Edit")
        rule.onNodeWithText("Edit player").assertExists()
        rule.onNode(hasSetTextAction()).assert(hasText("Ann")).performTextReplacement("Annie")
        rule.tap("🐙")
        rule.onNodeWithText("Save").performClick()
        rule.first("Annie").assert(hasText("🐙"))

        rule.tap("Edit")
        rule.tap("Delete Annie…")
        rule.onNodeWithText("Delete Annie?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.first("Annie").assertExists()
        rule.tap("Edit")
        rule.tap("Delete Annie…")
        // Deleting drops Ann's facts under both memory keys and her rounds, and records her id in
        // deletedPlayers.
        rule.onNodeWithText("Delete").performClick()
        rule.onAllNodesWithText("Annie").assertCountEquals(0)
        for (key in listOf("memory", "div.memory"))
            assertEquals(key, false, ANN in Store.load(key, emptyMap<String, Map<String, Fact>>()))
        assertEquals(listOf(BEN), Store.load("results", emptyList<RoundResult>()).map { it.player })
        assertEquals(setOf(ANN), Store.load("deletedPlayers", emptySet<String>()))
        assertEquals(listOf("Ben"), rule.game.family.map { it.name })
    }

    @Test fun statsShowEachPlayersFacts() {
        rule.tap("📊 Stats")
        rule.onNodeWithText("🦖 ANN — 1 OF 78 FACTS AUTOMATIC").assertExists()
        rule.onNodeWithText("🦅 BEN — 2 OF 78 FACTS AUTOMATIC").assertExists()
        rule.onAllNodesWithText("s clock", substring = true).assertCountEquals(2)
        rule.tap(Op.add.label)
        rule.onNodeWithText("🦖 ANN — 0 OF 55 FACTS AUTOMATIC").assertExists()
        rule.onAllNodesWithText("Bigger numbers").assertCountEquals(2)
        rule.first("2-digit + 2-digit, carrying").assertExists()
        rule.tap("🏠 Home")
        rule.onNodeWithText("Start").assertExists()
    }

    @Test fun familyBoardThisWeekAndAllTime() {
        val ann = "1 win · 1 round · 80% right · 1 automatic"
        val ben = "0 wins · 1 round · 50% right · 2 automatic"
        // This week Ann has 120 points from 8/10, and Ben has 50 from 5/10 in division, so Ann
        // ranks higher.
        rule.onNodeWithText(ann).performScrollTo()
        assertTrue(top(ann) < top(ben))
        rule.onNodeWithText("50").assertExists()

        // All time adds Ben's older 300 to his 50, giving 350 and 75% from 15 of 20, which puts
        // him above Ann.
        rule.tap("All time")
        val benAll = "1 win · 2 rounds · 75% right · 2 automatic"
        rule.onNodeWithText("350").assertExists()
        assertTrue(top(benAll) < top(ann))

        rule.tap("This week")
        // Index 1 is the board's × sign, after the one on setup. The expectations then show only
        // multiplication rounds: Ben has none this week, and Ann keeps her 120.
        rule.onAllNodesWithText("×")[1].performScrollTo().performClick()
        rule.onNodeWithText("0 wins · 0 rounds · 0% right · 2 automatic").assertExists()
        rule.onNodeWithText("120").assertExists()
    }

    @Test fun nameARecoveredPlayer() {
        rule.onNodeWithText("FOUND SAVED PROGRESS").assertExists()
        // The recovered player's row shows 4 answers, the seen count of its only fact.
        rule.tap("4 answers")
        rule.onNodeWithText("Whose progress is this?").assertExists()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Type their name first.").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Cy")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("FOUND SAVED PROGRESS").assertDoesNotExist()
        rule.first("Cy").assert(hasText("✅"))
        // The new player takes the stored id, so the recovered facts become theirs.
        assertEquals(LOST, rule.game.settingsPlaying.single { it.name == "Cy" }.id)
    }
}
