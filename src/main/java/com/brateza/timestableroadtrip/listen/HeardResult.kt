package com.brateza.timestableroadtrip.listen

import com.brateza.timestableroadtrip.core.NumberParser

/** What one listen (or one keypad wait) gave. [heard] is the recogniser's words, or "" for a tap. */
sealed class HeardResult {
    /** A number answer. */
    data class Number(val value: Int, val heard: String) : HeardResult()
    /** No answer, and why. */
    data class Nothing(val reason: Reason, val heard: String) : HeardResult()
    /** A spoken or tapped command ("repeat", "pause", "skip"). */
    data class Command(val cmd: NumberParser.Command, val heard: String) : HeardResult()
    /** The question was skipped. */
    data object Skip : HeardResult()
    /** One of the phrases the listen asked for, as it was given. */
    data class Phrase(val text: String) : HeardResult()

    enum class Reason {
        /** The time window ran out without an answer. */
        TIMEOUT,
        /** The game was paused. */
        PAUSED,
        /** The game was ended. */
        QUIT,
        /** Speech recognition is missing, denied or failed. */
        UNAVAILABLE,
    }
}
