/*
 * Checks NumberParser on recogniser transcripts: parse turns a phrase into a number up to a limit,
 * or null, and command maps a phrase to a Command, or null. Each helper call compares whole lists,
 * so a failing phrase shows up next to all the others.
 */
package com.brateza.timestableroadtrip.core

import com.brateza.timestableroadtrip.core.NumberParser.Command
import org.junit.Assert.assertEquals
import org.junit.Test

/** J6: what the recogniser hears becomes an answer or a command. */
class NumberParserTest {
    /**
     * Builds the expected and actual lists from the same pairs. max defaults to 144 and applies to
     * every pair in one call.
     */
    private fun heard(vararg cases: Pair<String, Int?>, max: Int = 144) =
        assertEquals(cases.map { it.second }, cases.map { NumberParser.parse(it.first, max) })

    @Test
    fun wordsDigitsAndCompoundNumbers() = heard(
        "56" to 56, "fifty six" to 56, "Fifty-six" to 56, "50 6" to 56, "zero" to 0, "twelve" to 12,
        "a hundred and forty four" to 144, "one hundred forty four" to 144, "one forty four" to 144,
        "100 and 44" to 144, "one hundred and five" to 105, "hundred" to 100, "144" to 144,
        "six times seven is forty two" to 42, "it's 63" to 63, "ninety nine" to 99,
    )

    @Test
    fun homophonesLimitsAndNonsense() {
        heard(
            "for" to 4, "it's for" to 4, "ate" to 8, "too" to 2, "won" to 1, "tree" to 3, "twenty for" to 24,
            "fifty ate" to 58, "I want to go" to null, "good for you" to null, "skip this one" to null,
            "banana" to null, "" to null,
        )
        // A number above the limit gives null rather than the limit itself: 145 fails at 144, 13
        // at 12 and 100 at 99.
        heard("a hundred and forty five" to null, "144" to 144, max = 144)
        heard("13" to null, "twelve" to 12, max = 12)
        heard("one hundred" to null, "ninety nine" to 99, max = 99)
    }

    /**
     * "skipper" is not a skip, so a command word must stand whole. A bare number is never a
     * command.
     */
    @Test
    fun commands() = assertEquals(
        listOf(Command.repeatQuestion, Command.repeatQuestion, Command.repeatQuestion, Command.pause, Command.pause,
            Command.skip, Command.skip, Command.skip, null, null),
        listOf("say it again", "Pardon?", "what was that", "hold on", "stop", "I don't know", "next one please",
            "skip this one", "skipper", "forty two").map { NumberParser.command(it) },
    )
}
