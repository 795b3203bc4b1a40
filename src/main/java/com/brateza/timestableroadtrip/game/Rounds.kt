/*
 * Builds a family leaderboard from stored round results and per-player fact memory, and rebuilds
 * round results from raw practice attempts. Both functions are stateless, so they can be called in
 * any order. weekStartRef supplies the default cutoff that leaderboard compares with each result's
 * date on the same ref clock.
 */
package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.Attempt
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Learning
import com.brateza.timestableroadtrip.core.Mastery
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Scoring
import com.brateza.timestableroadtrip.core.refFromUnixMillis
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

object Rounds {

    // ---- week boundary: Monday 00:00 local ----

    fun weekStartRef(today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): Double {
        // previousOrSame keeps a Monday unchanged, so on a Monday the week starts at midnight that
        // same day.
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val instant = monday.atStartOfDay(zone).toInstant()
        return refFromUnixMillis(instant.toEpochMilli())
    }

    // ---- leaderboard ----

    fun leaderboard(
        family: List<PlayerConfig>,
        ops: List<Op>,
        resultsFor: (Op) -> List<RoundResult>,
        memoryFor: (Op) -> Map<String, Map<String, Fact>>,
        thisWeek: Boolean,
        weekStart: Double = weekStartRef()
    ): List<BoardRow> {
        val rows = family.map { p ->
            val all = ops.flatMap { resultsFor(it) }
            // With thisWeek false, every result for the player counts; otherwise only results
            // dated at or after weekStart count.
            val use = all.filter { it.player == p.id && (!thisWeek || it.date >= weekStart) }
            val right = use.sumOf { it.right }
            val asked = use.sumOf { it.asked }
            var automatic = 0
            ops.forEach { op ->
                val m = memoryFor(op)
                val pm = m[p.id] ?: emptyMap()
                for ((_, f) in pm) {
                    // Counts the automatic facts across all ops, and a player missing from an op's
                    // memory adds nothing.
                    if (Learning.mastery(f) == Mastery.automatic) automatic += 1
                }
            }
            // Percent rounds the right/asked ratio, so 7 right out of 9 gives 77.8 and is stored
            // as 78; zero asked gives 0.
            BoardRow(
                player = p,
                points = use.sumOf { it.points },
                wins = use.count { it.won },
                rounds = use.size,
                percent = if (asked == 0) 0 else (right.toDouble() / asked * 100).roundToInt(),
                automatic = automatic
            )
        }
        // Rows are ordered by points, highest first, with ties broken by more automatic facts; the
        // sort is stable, so full ties keep family order.
        return rows.sortedWith(compareByDescending<BoardRow> { it.points }.thenByDescending { it.automatic })
    }

    // ---- rebuild past rounds from practice memory ----

    // Attempts more than 600 apart on the ref clock start a new round.
    fun rebuildPastRounds(memory: Map<String, Map<String, Fact>>): List<RoundResult> {
        val flat = mutableListOf<Pair<String, Attempt>>()
        for ((pid, facts) in memory) {
            for ((_, f) in facts) {
                for (a in f.history) flat += (pid to a)
            }
        }
        // Time order lets rounds split on gaps between neighbouring attempts, whatever player or
        // fact they came from.
        flat.sortBy { it.second.at }
        if (flat.isEmpty()) return emptyList()
        val groups = mutableListOf(mutableListOf(flat[0]))
        for (pair in flat.drop(1)) {
            val last = groups.last().last()
            // The gap is measured from the previous attempt, not from the group's start, so
            // attempts at 0, 500 and 1200 form the groups [0, 500] and [1200].
            if (pair.second.at - last.second.at > 600.0) groups += mutableListOf(pair) else groups.last() += pair
        }
        val rounds = mutableListOf<RoundResult>()
        for (g in groups) {
            val map = mutableMapOf<String, MutableList<Attempt>>()
            for ((pid, a) in g) map.getOrPut(pid) { mutableListOf() } += a
            var result = map.entries.map { (pid, atts) ->
                val right = atts.filter { it.ok }
                // The date is the player's latest attempt in the group, and only correct attempts
                // earn speed points.
                RoundResult(
                    player = pid,
                    date = atts.last().at,
                    points = right.sumOf { Scoring.speedPoints(it.secs, 10.0) },
                    right = right.size,
                    asked = atts.size,
                    won = false
                )
            }
            val top = result.maxOfOrNull { it.points } ?: 0
            // A single top scorer among several players wins the round.
            if (result.size > 1 && result.count { it.points == top } == 1) {
                result = result.map { if (it.points == top) it.copy(won = true) else it }
            }
            // The winner is picked before players with fewer than three attempts are dropped, so a
            // dropped player still counts in the tie check.
            rounds += result.filter { it.asked >= 3 }
        }
        return rounds
    }
}
