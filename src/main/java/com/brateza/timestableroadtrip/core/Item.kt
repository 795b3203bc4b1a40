package com.brateza.timestableroadtrip.core

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A fact the learner can be asked: an identity key (`"6x7"`, `"7+8"`, `"8/4"`), the operands,
 * the operand tags and a standalone cold-start prior.
 */
data class Item(
    val op: Op,
    /** The identity the Leitner state keys on — `"6x7"`, `"7+8"`, `"8/4"`. */
    val key: String,
    /** The two operands of the question. */
    val a: Int,
    val b: Int,
    /** The tokens this fact contains: its two operands, or the kind key for a column kind. */
    val tags: List<String>,
    /** 0..1 prior `P(correct)` before any of the learner's own signal. */
    val prior: Double,
    /** Extra weight for facts that need less drill exposure (×1, ÷1, +1 and similar). */
    val penalty: Double = 0.0,
    /** A 2-digit column kind — teaches a sub-skill, not a specific fact. */
    val isKind: Boolean = false,
) {
    /** Materialize a concrete ask. Commutative ops randomly swap the operands; kinds draw from their band. */
    fun question(random: Random = Random.Default): Question {
        if (isKind) {
            // 2-digit column kinds: the key IS the kind, so draw a column problem that has
            // that feature (carrying/borrowing iff the key says so), trying up to 200 times.
            // The question keeps the kind key.
            var a = 0; var b = 0
            // If no draw fits within 200 tries, the last draw is used as it stands.
            for (attempt in 0 until 200) {
                val ok = when (key) {
                    add21, add21c -> {
                        // a is 11..89 with a nonzero ones digit and b is 2..9, so the sum stays
                        // under 100. For example, 47+5 carries and 42+5 does not.
                        a = random.nextInt(11, 90)           // 2-digit tens∈1..8
                        b = random.nextInt(2, 10)            // +1 digit
                        val carries = (a % 10) + b >= 10
                        carries == (key == add21c) && a % 10 != 0
                    }
                    add22, add22c -> {
                        a = random.nextInt(11, 80)
                        // Keeping a below 80 leaves the range from 11 up to 100−a non-empty, and
                        // it keeps a+b at 99 or less.
                        b = random.nextInt(11, 100 - a)      // 2-digit, sum < 100
                        val carries = (a % 10) + (b % 10) >= 10
                        b >= 11 && carries == (key == add22c)
                    }
                    sub21, sub21b -> {
                        a = random.nextInt(12, 100)
                        b = random.nextInt(2, 10)            // −1 digit
                        // A borrow happens when a's ones digit is smaller than b, as in 53−7.
                        // Requiring a−b ≥ 10 keeps the result two-digit.
                        val borrow = (a % 10) < b
                        borrow == (key == sub21b) && (a - b) >= 10
                    }
                    else -> {                                 // sub22 / sub22b
                        // a ≥ 30 keeps the range from 11 up to a−9 non-empty. b ≤ a−10, so the
                        // difference is at least 10. For example, 72−38 borrows and 78−32 does
                        // not.
                        a = random.nextInt(30, 100)
                        b = random.nextInt(11, a - 9)        // 2-digit, diff ≥ 10
                        val borrow = (a % 10) < (b % 10)
                        borrow == (key == sub22b)
                    }
                }
                if (ok) break
            }
            // Only addition kinds swap; subtraction keeps the minuend first.
            val flip = op == Op.add && random.nextBoolean()
            return Question(op, if (flip) b else a, if (flip) a else b, key)
        }
        // The swap leaves the key unchanged, so 6×7 and 7×6 update one record.
        val flip = this.op.commutative && random.nextBoolean()
        return Question(
            op = op,
            a = if (flip) b else a,
            b = if (flip) a else b,
            key = key,
        )
    }

    // --- 2-digit column kind keys: the key names the kind, so each kind has its own Leitner state. ---
    companion object {
        const val add21 = "add:2d+1d";        // 2 + 1 digit, NO carry
        const val add21c = "add:2d+1d:carry"; // 2 + 1 digit, carrying
        const val add22 = "add:2d+2d";        // 2 + 2 digit, NO carry
        const val add22c = "add:2d+2d:carry"; // 2 + 2 digit, carrying
        const val sub21 = "sub:2d-1d";        // a − 1 digit, NO borrow
        const val sub21b = "sub:2d-1d:borrow"; // a − 1 digit, borrowing
        const val sub22 = "sub:2d-2d";        // a − 2 digit, NO borrow
        const val sub22b = "sub:2d-2d:borrow"; // a − 2 digit, borrowing

        /**
         * Only pairs with b ≥ a are built, giving 78 facts, one per unordered pair. Every ×1 fact
         * gets penalty 2.5.
         */
        private val mul: List<Item> by lazy {
            (1..12).flatMap { a ->
                (a..12).map { b ->
                    Item(Op.mul, factKey(a, b), a, b, listOf("$a", "$b"), mulPrior(a, b),
                        if (a == 1 || b == 1) 2.5 else 0.0)
                }
            }
        }

        /** Division facts: the dividend is `a × b`, so P(correct) tracks the multiplication fact. */
        private val div: List<Item> by lazy {
            (1..12).flatMap { a ->
                (1..12).map { b ->
                    val logp = logit(mulPrior(a, b))
                    // Division sits 0.4 lower in log-odds. For 42/6, mulPrior is 0.62, its logit
                    // is 0.49, and sigmoid(0.09) ≈ 0.52.
                    val p = sigmoid(logp - 0.4)
                    // All 144 ordered pairs are built, since 42/6 and 42/7 are separate facts. The
                    // answer is b.
                    Item(Op.div, "${a * b}/$a", a * b, a, listOf("$a", "$b"), p,
                        if (a == 1) 2.5 else if (b == 1) 1.0 else 0.0)
                }
            }
        }

        private val add: List<Item> by lazy {
            // This gives 55 facts with a ≤ b, then the four column kinds, whose operands are drawn
            // in question().
            val facts = (1..10).flatMap { a ->
                (a..10).map { b ->
                    Item(Op.add, "$a+$b", a, b, listOf("$a", "$b"), addPrior(a, b),
                        if (a == 1) 1.0 else 0.0)
                }
            }
            val cols = listOf(
                Item(Op.add, add21, 0, 0, listOf(add21), 0.72, isKind = true),
                Item(Op.add, add21c, 0, 0, listOf(add21c), 0.58, isKind = true),
                Item(Op.add, add22, 0, 0, listOf(add22), 0.60, isKind = true),
                Item(Op.add, add22c, 0, 0, listOf(add22c), 0.45, isKind = true),
            )
            facts + cols
        }

        private val sub: List<Item> by lazy {
            // This gives 100 facts, one per ordered pair: the minuend is a+b, the subtrahend is a,
            // and the answer is b.
            val facts = (1..10).flatMap { a ->
                (1..10).map { b ->
                    Item(Op.sub, "${a + b}-$a", a + b, a, listOf("$a", "$b"), subPrior(a + b, a),
                        if (a == 1) 1.0 else if (b == 1) 0.6 else 0.0)
                }
            }
            val cols = listOf(
                Item(Op.sub, sub21, 0, 0, listOf(sub21), 0.70, isKind = true),
                Item(Op.sub, sub21b, 0, 0, listOf(sub21b), 0.50, isKind = true),
                Item(Op.sub, sub22, 0, 0, listOf(sub22), 0.55, isKind = true),
                Item(Op.sub, sub22b, 0, 0, listOf(sub22b), 0.40, isKind = true),
            )
            facts + cols
        }

        /**
         * Each list is built on first use and then reused.
         */
        fun all(op: Op): List<Item> = when (op) {
            Op.mul -> mul
            Op.div -> div
            Op.add -> add
            Op.sub -> sub
        }

        private val index: Map<Op, Map<String, Item>> by lazy {
            // associateBy keeps the last item per key; keys within one op are unique by
            // construction.
            Op.allCases.associateWith { op -> all(op).associateBy { it.key } }
        }

        /**
         * Returns null when the key does not belong to this op.
         */
        fun find(op: Op, key: String): Item? = index[op]?.get(key)

        /** A short human label for the 2-digit column kinds; any other key is returned unchanged. */
        fun kindName(key: String): String = when (key) {
            add21 -> "2-digit + 1-digit"
            add21c -> "2-digit + 1-digit, carrying"
            add22 -> "2-digit + 2-digit"
            add22c -> "2-digit + 2-digit, carrying"
            sub21 -> "2-digit − 1-digit"
            sub21b -> "2-digit − 1-digit, borrowing"
            sub22 -> "2-digit − 2-digit"
            sub22b -> "2-digit − 2-digit, borrowing"
            else -> key
        }

        /** P(correct) for a multiplication fact before any learner data: the easier factor's ease, squares a bit higher. */
        fun mulPrior(a: Int, b: Int): Double {
            // The easier factor decides, so 7×10 gets max(0.55, 0.92) = 0.92.
            val small = max(mulEase(a, b), mulEase(b, a))
            val bonus = if (a == b) 0.05 else 0.0
            // The cap keeps logit() finite; otherwise 1×1 would score 1.02.
            return min(0.97, small + bonus)
        }

        // Additions: +1, +10 and +2 are easiest, then doubles and sums up to 10.
        private fun addPrior(a: Int, b: Int): Double {
            // The first match wins: 9+10 gets 0.95 through l == 10, 3+7 gets 0.88, and 8+9 gets
            // 0.80.
            val s = min(a, b); val l = max(a, b)
            return when {
                s == 1 -> 0.97
                l == 10 -> 0.95
                s == 2 -> 0.92
                s == l -> 0.90
                a + b <= 10 -> 0.88
                l - s == 1 -> 0.80
                l == 9 -> 0.76
                else -> 0.70
            }
        }

        // Subtractions mirror the additions: a difference or subtrahend of 1, then of 10, are easiest.
        private fun subPrior(m: Int, b: Int): Double {
            // d is the answer. For example, 12−5 matches no branch and gets 0.62, while 9−4 gets
            // 0.86.
            val d = m - b
            return when {
                b == 1 || d == 1 -> 0.95
                b == 10 || d == 10 -> 0.90
                m <= 10 -> 0.86
                b == d -> 0.82
                b == 9 -> 0.72
                else -> 0.62
            }
        }

        // Hand-authored ease in 0..1 for the factor t, given the other factor.
        private fun mulEase(t: Int, other: Int): Double = when (t) {
            1 -> 0.97; 2 -> 0.90; 3 -> 0.75; 4 -> 0.74; 5 -> 0.85; 6 -> 0.62
            7 -> 0.55; 8 -> 0.56; 9 -> 0.66; 10 -> 0.92
            // 11 is easy only next to a factor up to 10, so 11×12 ends at max(0.55, 0.52) = 0.55.
            11 -> if (other <= 10) 0.85 else 0.55
            else -> 0.52 // 12
        }

        /**
         * This is infinite at p = 0 or p = 1; here it only receives mulPrior values, which lie in
         * 0.55..0.97.
         */
        fun logit(p: Double): Double = ln(p / (1 - p))
        fun sigmoid(x: Double): Double = 1 / (1 + exp(-x))
    }
}
