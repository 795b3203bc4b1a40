/*
 * Unit checks for the pure helpers in Rounds: the Monday that starts a week in a given zone, the
 * family leaderboard, and rounds rebuilt from per-fact attempt histories. The leaderboard is built
 * from per-operation results and memory. Times are refs made from epoch millis by
 * refFromUnixMillis. The leaderboard takes lookup lambdas keyed by operation, plus the ref where
 * this week starts.
 */
package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.Attempt
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.refFromUnixMillis
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** The family board's week and totals (J8) and past rounds rebuilt from memory (J5). */
class RoundsTest {
    private fun ref(iso: String) = refFromUnixMillis(Instant.parse(iso).toEpochMilli())

    /**
     * A Sunday goes back six days and a Monday keeps itself. In Berlin's summer time, Monday
     * midnight local is 22:00 UTC on the Sunday before.
     */
    @Test
    fun weekStartsOnMondayInTheGivenZone() = assertEquals(
        listOf(ref("2024-06-03T00:00:00Z"), ref("2024-06-03T00:00:00Z"), ref("2024-06-10T00:00:00Z"), ref("2024-06-02T22:00:00Z")),
        listOf(
            Rounds.weekStartRef(LocalDate.of(2024, 6, 9), ZoneOffset.UTC),
            Rounds.weekStartRef(LocalDate.of(2024, 6, 3), ZoneOffset.UTC),
            Rounds.weekStartRef(LocalDate.of(2024, 6, 10), ZoneOffset.UTC),
            Rounds.weekStartRef(LocalDate.of(2024, 6, 5), ZoneId.of("Europe/Berlin")),
        ),
    )

    @Test
    fun leaderboardThisWeekOrAllTimeOneOperationOrAll() {
        val (a, b, c, d) = listOf("A", "B", "C", "D").map { PlayerConfig(it, it) }
        // Rounds at or after this ref count as this week, so A's round at 999 counts only toward
        // all-time.
        val week = 1000.0
        val results = mapOf(
            Op.mul to listOf(RoundResult("A", 999.0, 100, 5, 10, true), RoundResult("A", week, 30, 2, 3, true), RoundResult("B", 2000.0, 30, 3, 3)),
            Op.div to listOf(RoundResult("B", 2000.0, 10, 1, 2)),
        )
        val auto = Fact(seen = 2, history = listOf(Attempt(true, 1.0), Attempt(true, 1.0)))
        val memory = mapOf(Op.mul to mapOf("B" to mapOf("2x3" to auto), "C" to mapOf("2x3" to auto, "2x4" to Fact(seen = 1))))
        fun board(ops: List<Op>, thisWeek: Boolean) = Rounds.leaderboard(listOf(a, b, d, c), ops,
            { results[it].orEmpty() }, { memory[it].orEmpty() }, thisWeek, week)
            .map { listOf(it.player.id, it.points, it.wins, it.rounds, it.percent, it.automatic) }
        // This week B has 30+10 points and 3+1 right of 3+2 asked, which is 80%. C and D tie at
        // zero and come out C first, although D was passed first. Only the automatic column
        // differs, from C's twice-right 2x3 fact.
        assertEquals(
            listOf(listOf("B", 40, 0, 2, 80, 1), listOf("A", 30, 1, 1, 67, 0), listOf("C", 0, 0, 0, 0, 1), listOf("D", 0, 0, 0, 0, 0)),
            board(Op.allCases, true),
        )
        // All time, A adds the earlier round: 100+30 points, 2 wins, and 7 right of 13 asked,
        // rounded to 54%.
        assertEquals(listOf("A", 130, 2, 2, 54, 0), board(Op.allCases, false)[0])
        // With no division memory, the zero-point players keep the order they were passed in.
        assertEquals(listOf("B", "A", "D", "C"), board(listOf(Op.div), false).map { it[0] })
    }

    @Test
    fun pastRoundsRebuiltFromMemory() {
        fun f(vararg h: Attempt) = Fact(seen = h.size, history = h.toList())
        val memory = mapOf(
            "P" to mapOf(
                "2x3" to f(Attempt(true, 1.0, 0.0), Attempt(true, 10.0, 100.0)),
                "2x4" to f(Attempt(false, 1.0, 200.0), Attempt(true, 1.0, 800.0), Attempt(false, 1.0, 1401.0)),
                "2x5" to f(Attempt(false, 1.0, 1402.0), Attempt(false, 1.0, 1403.0)),
            ),
            "Q" to mapOf("3x3" to f(Attempt(true, 0.0, 50.0), Attempt(true, 0.0, 150.0), Attempt(true, 0.0, 250.0), Attempt(true, 0.0, 1500.0))),
        )
        // Attempts are split into rounds across facts by time. Gaps up to 600 stay together, while
        // the 601 gap from 800 to 1401 opens a new round. P's attempts from 0 to 800 give 3 right
        // of 4, dated 800. Q's attempts from 50 to 250 give 3 of 3, and Q's lone attempt at 1500
        // gives no round. Output is ordered by each round's first attempt (0, 50, 1401), not by
        // its date.
        assertEquals(
            listOf(RoundResult("P", 800.0, 33, 3, 4), RoundResult("Q", 250.0, 45, 3, 3, true), RoundResult("P", 1403.0, 0, 0, 3)),
            Rounds.rebuildPastRounds(memory),
        )
    }
}
