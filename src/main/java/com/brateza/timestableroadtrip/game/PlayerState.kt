/*
 * Holds one player's immutable game snapshot: score, accuracy counts, streaks, missed and retry
 * questions, and timing data, each defaulting to zero, empty or null for a new player.
 */
package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.Question
import kotlin.math.roundToInt

data class PlayerState(
    val config: PlayerConfig,
    val points: Int = 0,
    val right: Int = 0,
    val asked: Int = 0,
    val streak: Int = 0,
    val best: Int = 0,
    val misses: List<Question> = emptyList(),
    val fastest: Fastest? = null,
    val retry: List<Retry> = emptyList(),
    val retried: Set<String> = emptySet(),
    val recent: List<String> = emptyList(),
    val milestones: List<String> = emptyList(),
    val newClock: Double? = null,
    val roundSecs: List<Double> = emptyList(),
    val masteredAtStart: Set<String> = emptySet(),
    val upcoming: Question? = null,
) {
    val id: String get() = config.id
    /**
     * Returns 0 before any question is asked, avoiding division by zero, else rounds to the
     * nearest whole percent; e.g. 2 right of 3 asked gives 66.67, so 67.
     */
    val percent: Int get() = if (asked == 0) 0 else (right.toDouble() / asked * 100).roundToInt()
}
