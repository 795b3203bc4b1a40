package com.brateza.timestableroadtrip.core

import kotlin.math.roundToInt

/**
 * Points for right answers and the lines said about them.
 */
object Scoring {
    /** Points for an instant answer. */
    const val MAX_POINTS = 15
    /** Points for a right answer however slow. */
    const val MIN_POINTS = 5

    /**
     * Points for a right answer after [secs] of a [window]-second listen: 15 at once, falling
     * evenly to 5 as the window runs out, and 5 after it. For example 4s of an 8s window gives 10.
     */
    fun speedPoints(secs: Double, window: Double): Int {
        val used = if (window <= 0.0) 1.0 else (secs / window).coerceIn(0.0, 1.0)
        return (MAX_POINTS - (MAX_POINTS - MIN_POINTS) * used).roundToInt()
    }

    /** Said after a right answer. */
    val praise = listOf(
        "Correct!",
        "Nice one!",
        "That's right!",
        "Well done!",
        "You got it!",
        "Great job!",
    )

    /** Said after a fast right answer. */
    val fastPraise = listOf(
        "Lightning fast!",
        "Wow, that was quick!",
        "Super speedy!",
        "Zoom! Spot on!",
    )

    /**
     * Said after [n] right in a row (3, 5 and 10). The 5-line names no one, so it can be made once
     * for every player.
     */
    fun streakLine(n: Int, name: String): String = when (n) {
        3 -> "That's three in a row, $name!"
        5 -> "Five in a row! You're on fire!"
        10 -> "Ten in a row, $name! Unstoppable!"
        else -> "$n in a row!"
    }
}
