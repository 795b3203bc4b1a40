package com.brateza.timestableroadtrip.core

/** A single concrete sum. */
data class Question(val op: Op, val a: Int, val b: Int, val key: String) {
    /**
     * Recomputed on each read with plain Int arithmetic, so overflow wraps rather than throwing.
     */
    val answer: Int get() = when (op) {
        Op.mul -> a * b
        // Integer division truncates toward zero, so 7 / 2 gives 3; a b of 0 throws
        // ArithmeticException.
        Op.div -> a / b
        Op.add -> a + b
        Op.sub -> a - b
    }
    /** What's shown, written with the operator symbol. */
    val text: String get() = "$a ${op.symbol} $b"
    /** Full written sum with the answer. */
    val full: String get() = "$text = $answer"
    /** The sum with the operator as a word. */
    val spoken: String get() = "$a ${op.word} $b"
    val factLine: String get() = "$spoken is $answer."

    /** Clock speed multiplier for this sum: two-digit addition/subtraction sums run slower; everything else stays 1.0. */
    val clockScale: Double get() = when (key) {
        "add:2d+1d", "add:2d+1d:carry", "sub:2d-1d", "sub:2d-1d:borrow" -> 1.3
        "add:2d+2d", "add:2d+2d:carry", "sub:2d-2d", "sub:2d-2d:borrow" -> 1.6
        else -> 1.0
    }
}
