package com.brateza.timestableroadtrip.core

object CloudSync {
    const val maxRoundQuestions = 30

    /** Union both lists, dropping rounds with more than maxRoundQuestions and
     *  de-duplicating by player, time and points; keep the newest 2000 entries. */
    fun merge(a: List<RoundResult>, b: List<RoundResult>): List<RoundResult> {
        val seen = HashSet<String>()
        val out = mutableListOf<RoundResult>()
        // Stable ascending sort: among duplicates the copy from a is kept, and takeLast then drops
        // the oldest rounds.
        for (r in (a + b).sortedBy { it.date }) {
            if (r.asked > maxRoundQuestions) continue
            // Dates are keyed in whole milliseconds, so copies differing by sub-millisecond float
            // noise collapse into one entry.
            val key = "${r.player}|${roundHalfAway(r.date * 1000).toLong()}|${r.points}"
            if (seen.add(key)) out.add(r)
        }
        return out.takeLast(2000)
    }

    /** Per-player, per-fact: the higher seen count wins; on a tie, the fact
     *  with the more recent last attempt wins. */
    fun mergeMemory(
        a: Map<String, Map<String, Fact>>,
        b: Map<String, Map<String, Fact>>,
    ): Map<String, Map<String, Fact>> {
        val out = mutableMapOf<String, MutableMap<String, Fact>>()
        // Inner maps are copied so later writes never touch a's maps.
        for ((pid, facts) in a) out[pid] = facts.toMutableMap()
        for ((pid, theirs) in b) {
            for ((k, tf) in theirs) {
                val mine = out[pid]?.get(k)
                if (mine == null) {
                    out.getOrPut(pid) { mutableMapOf() }[k] = tf
                    continue
                }
                // Facts without attempts count as infinitely old.
                val tAt = tf.history.lastOrNull()?.at ?: DISTANT_PAST_REF
                val mAt = mine.history.lastOrNull()?.at ?: DISTANT_PAST_REF
                if (tf.seen > mine.seen || (tf.seen == mine.seen && tAt > mAt)) {
                    // The !! holds because mine is non-null only when out already has this player.
                    out[pid]!![k] = tf
                }
            }
        }
        return out
    }

    /** Per-player, the higher answer count wins; ties keep a's skill. */
    fun mergeSkills(a: Map<String, Skill>, b: Map<String, Skill>): Map<String, Skill> {
        val out = a.toMutableMap()
        for ((pid, s) in b) {
            val mine = out[pid]
            out[pid] = if (mine == null || s.answers > mine.answers) s else mine
        }
        return out
    }

    /** Players union, de-duplicated by id; deleted ids never resurrect. */
    fun merge(
        players: List<PlayerConfig>,
        theirs: List<PlayerConfig>,
        deleted: Set<String>,
    ): MutableList<PlayerConfig> {
        // Deleted ids are also stripped from the local list, not just from theirs.
        val out = players.filter { it.id !in deleted }.toMutableList()
        for (p in theirs) {
            if (p.id in deleted) continue
            // Added players get their playing flag cleared.
            if (out.none { it.id == p.id }) {
                out.add(p.copy(playing = false))
            }
        }
        return out
    }
}
