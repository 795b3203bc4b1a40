/*
 * Estimates how likely a learner is to answer each item correctly, learns from graded attempts,
 * and chooses what to ask next. base blends the item prior with the Skill's theta and per-tag
 * offsets, and pCorrect treats that as a Beta prior that is then shifted by decayed evidence from
 * the Fact's history. update mutates the Skill in place, and rebuild replays every stored attempt
 * in time order to recreate one. pick scores items against a target derived from recent accuracy.
 * adjustClock rewrites s.clock between rounds.
 */
package com.brateza.timestableroadtrip.core

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Adaptive engine. Predicts p(correct), updates from graded attempts, picks
 * weakness-targeted items against a ~80% target, and auto-tunes think time.
 */
object Learning {
    const val targetSuccess = 0.80
    const val fastSecs = 3.5
    const val minClock = 4.0
    const val maxClock = 12.0

    // MARK: Prediction

    /** Prior + personal ability + average tag difficulty. */
    fun base(s: Skill, item: Item): Double {
        val tags = item.tags.toSet()
        // Mean offset over distinct tags; with no tags the sum is 0 and the divisor is 1, so the
        // offset is 0.
        val number = tags.sumOf { s.numbers[it] ?: 0.0 } / max(1, tags.size)
        return Item.sigmoid(Item.logit(item.prior) + s.theta + number)
    }

    /** Predicted probability a quick recall is correct. */
    fun pCorrect(s: Skill, f: Fact?, item: Item): Double {
        val b = base(s, item)
        // The prior carries a pseudo-count of 4 split by b, e.g. b=0.7 gives a=1.4, bb=0.6.
        var a = 2.0 * b
        var bb = 2.0 * (1 - b)
        if (f != null) {
            // Bare counts with no history still count: each right answer adds 0.8 and each wrong
            // one adds 1.
            if (f.history.isEmpty() && f.seen > 0) {
                a += f.right * 0.8
                bb += (f.seen - f.right).toDouble()
            }
            var w = 1.0
            // The newest attempt has weight 1, then 0.7, 0.49 and so on; a fast right answer
            // followed by an earlier wrong one adds 1 to a and 0.7 to bb.
            for (h in f.history.asReversed()) {
                val c = credit(h)
                a += w * c; bb += w * (1 - c); w *= 0.7
            }
        }
        return a / (a + bb)
    }

    fun pCorrect(s: Skill, f: Fact?, a: Int, b: Int): Double {
        // Unknown multiplication keys yield a neutral 0.5.
        val item = Item.find(Op.mul, factKey(a, b)) ?: return 0.5
        return pCorrect(s, f, item)
    }

    /**
     * Wrong answers earn 0, right answers within 3.5 s earn 1, and slower right answers earn 0.75.
     */
    private fun credit(h: Attempt): Double = when {
        !h.ok -> 0.0
        h.secs <= fastSecs -> 1.0
        else -> 0.75
    }

    fun update(s: Skill, item: Item, attempt: Attempt) {
        val y = credit(attempt)
        // The error is measured against base, not pCorrect, so per-fact history does not damp
        // learning.
        val error = y - base(s, item)
        // The rate is 0.9 at zero answers and 0.45 at 12, and it reaches the 0.15 floor at 60.
        val rate = max(0.15, 0.9 / (1 + s.answers / 12.0))
        s.theta = (s.theta + rate * error).coerceIn(-4.0, 5.0)
        // Writes into a copy and reassigns s.numbers rather than mutating the existing map.
        val updated = s.numbers.toMutableMap()
        for (t in item.tags.toSet()) updated[t] = ((updated[t] ?: 0.0) + 0.8 * rate * error).coerceIn(-3.0, 3.0)
        s.numbers = updated
        s.answers += 1
    }

    fun rebuild(mem: Map<String, Fact>, op: Op = Op.mul): Skill {
        val s = Skill()
        // Sorting by timestamp makes the replay follow answer order across facts; keys with no
        // matching item are skipped.
        mem.flatMap { (key, f) -> f.history.map { key to it } }.sortedBy { it.second.at }
            .forEach { (key, attempt) -> Item.find(op, key)?.let { update(s, it, attempt) } }
        return s
    }

    // MARK: Adaptive target — hold the success rate at ~80%

    fun recentSuccess(mem: Map<String, Fact>, last: Int = 12): Pair<Double, Int> {
        val recent = mem.values.flatMap { it.history }.sortedByDescending { it.at }.take(last)
        // Without any attempts the default target is reported, with a count of 0.
        if (recent.isEmpty()) return targetSuccess to 0
        return (recent.count { it.ok }.toDouble() / recent.size) to recent.size
    }

    fun target(mem: Map<String, Fact>): Double {
        val (rate, seen) = recentSuccess(mem)
        // With fewer than 4 recent attempts there is too little signal to adapt.
        if (seen < 4) return targetSuccess
        // The target moves opposite to recent accuracy: a rate of 0.6 gives 1.04, clamped to 0.97
        // (easier items), and a rate of 1.0 gives 0.56.
        return min(0.97, max(0.55, targetSuccess + (targetSuccess - rate) * 1.2))
    }

    // MARK: Selection

    fun recentKeys(mem: Map<String, Fact>, last: Int = 15): List<String> =
        mem.flatMap { (k, f) -> f.history.map { k to it.at } }.sortedByDescending { it.second }
            .take(last).map { it.first }

    fun pick(
        op: Op, s: Skill, mem: Map<String, Fact>, recent: List<String>,
        game: List<String> = emptyList(), random: Random = Random.Default, now: Double = nowRef(),
    ): Question {
        val target = target(mem)

        fun tagsOf(k: String): Set<String> = Item.find(op, k)?.tags?.toSet() ?: emptySet()
        // Index 0 is the latest game key, which later draws the largest shared-tag penalty.
        val recentGameTags = game.take(6).map { tagsOf(it) }
        val recentTagCount = HashMap<String, Int>()
        for (k in recent.take(15)) for (t in tagsOf(k)) recentTagCount[t] = (recentTagCount[t] ?: 0) + 1
        // A square is a non-kind item with one distinct tag.
        fun isSquare(k: String): Boolean {
            val item = Item.find(op, k) ?: return false
            return !item.isKind && item.tags.toSet().size == 1
        }

        val scored = Item.all(op).map { item ->
            val f = mem[item.key]
            // Kind items feel every repetition penalty at 35% strength.
            val kindWeight = if (item.isKind) 0.35 else 1.0
            val p = pCorrect(s, f, item)
            // For example, p=0.6 against a 0.8 target scores -0.8.
            var score = -abs(p - target) * 4.0
            recent.indexOf(item.key).takeIf { it >= 0 }?.let {
                // Position 0 in a 15-key recent list costs 2.5, and position 10 costs about 0.83.
                score -= 2.5 * kindWeight * (1 - it.toDouble() / max(1, recent.size))
            }
            if (game.take(8).contains(item.key)) score -= 2.0 * kindWeight
            val tags = item.tags.toSet()
            // Sharing a tag with game key i costs 0.8, 0.68, and so on down to 0.2 at i=5.
            for ((i, gt) in recentGameTags.withIndex()) if (gt.any { it in tags }) score -= (0.8 - i * 0.12) * kindWeight
            for (t in item.tags) score -= 0.15 * kindWeight * (recentTagCount[t] ?: 0)
            if (!item.isKind && tags.size == 1) {
                if (recent.take(4).any { isSquare(it) }) score -= 1.2
                score -= 0.25 * recent.take(15).count { isSquare(it) }
            }
            score -= item.penalty
            // Idle time since the last attempt adds 0.1 per day, capped at 0.3.
            f?.history?.lastOrNull()?.at?.let { score += min(0.3, (now - it) / 86400 * 0.10) }
            score to item
        }.sortedByDescending { it.first }.take(5)

        // Weights are relative to the best score, which gets weight 1; a score lower by 1 gets
        // exp(-3), about 0.05.
        val weights = scored.map { exp((it.first - scored[0].first) * 3) }
        // The weights sum to at least 1; if the walk never crosses zero, the top item stays
        // picked.
        var threshold = random.nextDouble(weights.sum())
        var pick = scored[0].second
        for ((w, pair) in weights.zip(scored)) {
            threshold -= w
            if (threshold <= 0) { pick = pair.second; break }
        }
        return pick.question(random)
    }

    fun likelyQuestions(op: Op, s: Skill, mem: Map<String, Fact>): List<Question> {
        // Drops kind and penalised items and items with p≤0.40, then orders the rest by closeness
        // to 0.80.
        val picks = Item.all(op)
            .filter { !it.isKind && it.penalty == 0.0 }
            .map { it to pCorrect(s, mem[it.key], it) }
            .filter { (_, p) -> p > 0.40 }
            .sortedBy { (_, p) -> abs(p - targetSuccess) }
            .map { it.first }
        val out = picks.map { Question(op, it.a, it.b, it.key) }
        // Swapped-operand forms of non-square commutative items are appended after all originals.
        val flipped = if (op.commutative) picks.filter { it.a != it.b }.map { Question(op, it.b, it.a, it.key) } else emptyList()
        return out + flipped
    }

    // MARK: Think-time auto-tuning

    fun adjustClock(
        op: Op, s: Skill, mem: Map<String, Fact>, roundRight: Int, roundAsked: Int, roundSecs: List<Double>,
    ): Double? {
        if (roundAsked < 4) return null
        val rate = roundRight.toDouble() / roundAsked
        val shaky = Item.all(op).count { !it.isKind && it.penalty == 0.0 && pCorrect(s, mem[it.key], it) < 0.85 }
        val sorted = (if (roundSecs.isEmpty()) listOf(s.clock) else roundSecs).sorted()
        // Takes the upper median for even sizes.
        val median = sorted[sorted.size / 2]
        var clock = s.clock
        // The clock shrinks by 1 s (floor 4) only on ≥90% accuracy, fewer than 6 shaky facts and a
        // quick median; below 70% accuracy it grows by 1 s (cap 12).
        if (rate >= 0.9 && shaky < 6 && median <= s.clock * 0.6) clock = max(minClock, s.clock - 1)
        else if (rate < 0.7) clock = min(maxClock, s.clock + 1)
        // Returns null whenever nothing changes, including when already at a limit.
        if (clock == s.clock) return null
        s.clock = clock
        return clock
    }

    // MARK: Mastery

    fun mastery(f: Fact?): Mastery {
        if (f == null || f.seen <= 0) return Mastery.untried
        // Without history, mastery falls back to the box level.
        val last = f.history.lastOrNull() ?: return when { f.box >= 3 -> Mastery.automatic; f.box >= 1 -> Mastery.good; else -> Mastery.practice }
        if (!last.ok) return Mastery.practice
        fun fastAndRight(h: Attempt) = h.ok && h.secs <= fastSecs
        // Two latest attempts both right within fastSecs count as automatic.
        if (f.history.size >= 2 && fastAndRight(f.history[f.history.size - 1]) && fastAndRight(f.history[f.history.size - 2]))
            return Mastery.automatic
        return if (fastAndRight(last)) Mastery.good else Mastery.learning
    }

    fun strength(op: Op, s: Skill, mem: Map<String, Fact>, group: FactGroup): Double {
        val ps = group.keys.mapNotNull { k -> Item.find(op, k)?.let { pCorrect(s, mem[k], it) } }
        // Empty or unknown groups score 0.
        return if (ps.isEmpty()) 0.0 else ps.sum() / ps.size
    }

    /**
     * Keeps milestones of groups whose every key is good or automatic.
     */
    fun masteredGroups(op: Op, mem: Map<String, Fact>): Set<String> =
        FactGroup.all(op)
            .filter { group ->
                group.keys.all { k ->
                    val m = mastery(mem[k])
                    m == Mastery.automatic || m == Mastery.good
                }
            }
            .map { it.milestone }.toSet()
}
