package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/**
 * The four operations a round can practise. Stored and synced by case name ("mul", "div", ...).
 */
@Serializable
enum class Op {
    mul, div, add, sub;

    /** × and + give the same answer with the operands swapped. */
    val commutative: Boolean get() = this == mul || this == add

    /** The written sign, as in "6 × 7". */
    val symbol: String get() = when (this) {
        mul -> "×"
        div -> "÷"
        add -> "+"
        sub -> "−"
    }

    /** The spoken operator, as in "6 times 7". */
    val word: String get() = when (this) {
        mul -> "times"
        div -> "divided by"
        add -> "plus"
        sub -> "minus"
    }

    /** The kind of question, as in "10 division questions". */
    val noun: String get() = when (this) {
        mul -> "multiplication"
        div -> "division"
        add -> "addition"
        sub -> "subtraction"
    }

    /** Short title for a segment picker. */
    val label: String get() = when (this) {
        mul -> "× Times"
        div -> "÷ Divide"
        add -> "+ Add"
        sub -> "− Minus"
    }

    /**
     * The largest answer a question can have: 12 × 12, a quotient of 12, and the two-digit sums and
     * differences, which stay under 100.
     */
    val maxAnswer: Int get() = when (this) {
        mul -> 144
        div -> 12
        add, sub -> 99
    }

    /** The case name, used as the cloud document name. */
    val rawValue: String get() = name

    /**
     * The storage key for [name] in this operation. Multiplication keeps the plain key (its data
     * was stored before the other operations existed); the others are prefixed, e.g. "div.memory".
     */
    fun storeKey(name: String): String = if (this == mul) name else "$rawValue.$name"

    companion object {
        /** All four, in order. */
        val allCases: List<Op> = entries.toList()
    }
}
