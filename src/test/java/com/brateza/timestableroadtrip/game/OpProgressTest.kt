/*
 * Plays one keypad round in every operation through the real GameViewModel under Robolectric. It
 * checks that each round wrote only its own operation's stored keys. After the store backend is
 * swapped and App.onCreate runs again, a second game must read back settings, players, results,
 * fact memory and skills for each operation. playRound drives the game by idling the main looper
 * and typing an answer whenever the mic state asks for a tap.
 */
package com.brateza.timestableroadtrip.game

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.brateza.timestableroadtrip.App
import com.brateza.timestableroadtrip.GameViewModel
import com.brateza.timestableroadtrip.core.InMemoryKeyValueStore
import com.brateza.timestableroadtrip.core.Item
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.Question
import com.brateza.timestableroadtrip.core.SharedPreferencesStore
import com.brateza.timestableroadtrip.core.Store
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** J1, J4, J5: keypad rounds in each operation, stored under that operation's keys, reloaded after a restart. */
@RunWith(RobolectricTestRunner::class)
class OpProgressTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * A getter, so each read goes to the preferences file as it is at that moment.
     */
    private val prefs get() = app.getSharedPreferences(SharedPreferencesStore.FILE, Context.MODE_PRIVATE)

    private fun startGame(): Game {
        val game = GameViewModel(app).game
        // Robolectric's TextToSpeech never initialises by itself. Reporting SUCCESS lets the game
        // stop waiting for speech, and idle then runs whatever that posts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
        return game
    }

    /** Plays [op] to the results screen: the first answer wrong, the rest right. */
    private fun playRound(game: Game, op: Op) {
        // With voice off the answers come from the keypad. Three questions per player give the
        // counts checked after the restart.
        game.updateSettings { it.copy(mode = op, useVoice = false, perPlayer = 3) }
        game.start()
        var answered = 0
        // Capped at 400 passes, so a stuck round fails with a message instead of hanging. Only
        // passes without a keypad prompt move the clock, by 100 ms each.
        repeat(400) {
            looper.idle()
            if (game.screen == Screen.results && game.mic == MicState.idle) return
            if (game.mic == MicState.tap) {
                // The problem reads as "a sign b". The sign picks the Op, and Question supplies
                // the right answer.
                val (a, sign, b) = game.problem.split(" ")
                val q = Question(Op.allCases.first { it.symbol == sign }, a.toInt(), b.toInt(), "")
                assertEquals(op, q.op)
                // Only the first answer is off by one, so each round ends with 2 right of 3.
                val answer = if (answered++ == 0) q.answer + 1 else q.answer
                answer.toString().forEach { game.keypad(it.toString()) }
                game.keypad("✓")
            } else looper.idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("round in $op did not finish")
    }

    private fun keysOf(op: Op) = listOf("memory", "skills", "results").map { op.storeKey(it) }

    @Test
    fun eachOperationKeepsItsOwnProgressAcrossARestart() {
        val game = startGame()
        val pid = game.addPlayer("Ann", "🦊")!!
        for (op in Op.allCases) {
            // Snapshots every other operation's keys before the round, so the check after it
            // catches any stray write.
            val others = Op.allCases.filter { it != op }.flatMap { keysOf(it) }.associateWith { prefs.getString(it, null) }
            val mine = keysOf(op).map { prefs.getString(it, null) }
            playRound(game, op)
            assertEquals(others, others.keys.associateWith { prefs.getString(it, null) })
            keysOf(op).zip(mine).forEach { (k, before) -> assertNotEquals(k, before, prefs.getString(k, null)) }
        }
        // Multiplication's keys carry no prefix.
        assertEquals(listOf("memory", "skills", "results"), keysOf(Op.mul))
        game.shutdown()

        // The backend is now an empty in-memory store. The saved rounds can only be found below if
        // onCreate reads the preferences file again.
        Store.backend = InMemoryKeyValueStore()
        app.onCreate()
        val again = startGame()
        // The saved mode is the last one played, which is the final entry of Op.allCases.
        assertEquals(Op.sub, again.settings.mode)
        assertEquals(listOf("Ann"), again.settings.players.map { it.name })
        assertEquals(false, again.settings.useVoice)
        for (op in Op.allCases) {
            val round = again.results(op).single()
            assertEquals(listOf(pid, 2, 3, 30), listOf(round.player, round.right, round.asked, round.points))
            val facts = again.memory(op).getValue(pid)
            assertEquals(3, facts.size)
            assertTrue(facts.keys.all { Item.find(op, it) != null })
            // Exactly one fact was never answered right and is still in box 0: the deliberately
            // wrong first answer.
            assertEquals(1, facts.values.count { it.right == 0 && it.box == 0 })
            assertEquals(3, again.skills(op).getValue(pid).answers)
        }
        // There is one round per operation, so this week's board is a single row with four rounds.
        assertEquals(4, again.leaderboard(null, thisWeek = true).single().rounds)
        again.shutdown()
    }
}
