package com.brateza.timestableroadtrip.voice

import java.util.Locale

/**
 * What the TTS engines should *say*: numbers spelled out in words and the
 * arithmetic symbols "×", "÷" and "−" turned into their spoken equivalents.
 */
object SpokenText {

    /** Speakable copy of [text]: spelled-out numbers, spoken arithmetic symbols. */
    fun forVoice(text: String): String = spellNumbers(symbols(text))

    // ---- arithmetic symbols -> words ----

    fun symbols(text: String): String {
        // Text without any of the three symbols comes back untouched, so spacing is only tidied
        // when a symbol was replaced.
        if (text.none { it == '×' || it == '÷' || it == '−' }) return text
        return text
            .replace("×", " times ")
            .replace("÷", " divided by ")
            .replace("−", " minus ")
            // The padded replacements can leave doubled spaces and stray edges.
            .replace(Regex(" {2,}"), " ")
            .trim()
    }

    // ---- numbers -> words ----

    /** Spell out every run of digits in [text], leaving everything else alone. */
    fun spellNumbers(text: String): String = buildString {
        val digits = StringBuilder()

        fun flushDigits() {
            val run = digits.toString()
            // Runs too long for a Long stay as digits. Leading zeros are lost, so "007" is spoken
            // "seven". Hyphens become spaces, so 21 reads "twenty one".
            append(run.toLongOrNull()?.let { spellOut(it).replace('-', ' ') } ?: run)
            digits.setLength(0)
        }

        for (c in text) {
            if (c in '0'..'9') {
                digits.append(c)
            } else {
                if (digits.isNotEmpty()) flushDigits()
                append(c)
            }
        }
        // A number at the very end of the text has no following character to trigger the flush.
        if (digits.isNotEmpty()) flushDigits()
    }

    private val ones = arrayOf(
        "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
        "seventeen", "eighteen", "nineteen",
    )
    private val tens = arrayOf(
        "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety",
    )
    private val scales = listOf(
        1_000_000_000_000_000L to "quadrillion",
        1_000_000_000_000L to "trillion",
        1_000_000_000L to "billion",
        1_000_000L to "million",
        1_000L to "thousand",
    )

    /**
     * [n] in words, up to the quadrillions. A quintillion and above is written as
     * grouped digits instead.
     */
    fun spellOut(n: Long): String {
        require(n >= 0)
        // Long tops out near 9.2 quintillion, so 10^18 and up reads as "1,000,000,000,000,000,000"
        // and so on.
        if (n >= 1_000_000_000_000_000_000L) return "%,d".format(Locale.US, n)
        if (n < 20) return ones[n.toInt()]
        if (n < 100) {
            val t = tens[(n / 10).toInt()]
            val r = n % 10
            return t + if (r == 0L) "" else "-" + ones[r.toInt()]
        }
        if (n < 1_000) {
            val head = ones[(n / 100).toInt()] + " hundred"
            val r = n % 100
            return head + if (r == 0L) "" else " " + spellOut(r)
        }
        // Scales are tried largest first, so 1,234,000 becomes "one million two hundred
        // thirty-four thousand".
        for ((size, word) in scales) {
            if (n >= size) {
                val head = spellOut(n / size) + " " + word
                val r = n % size
                return head + if (r == 0L) "" else " " + spellOut(r)
            }
        }
        error("unreachable")
    }
}
