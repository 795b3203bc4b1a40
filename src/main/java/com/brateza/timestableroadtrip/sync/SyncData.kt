/*
 * Snapshot of synced state in which every field defaults to empty, so SyncData() is a valid empty
 * snapshot; memories, skills and results are grouped by Op, with memories nested under two further
 * string keys.
 */
package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill

/**
 * The synced slice of local state: players, per-table memories, skills and results,
 * known names and deleted players.
 */
data class SyncData(
    val players: List<PlayerConfig> = emptyList(),
    val memories: Map<Op, Map<String, Map<String, Fact>>> = emptyMap(),
    val skills: Map<Op, Map<String, Skill>> = emptyMap(),
    val results: Map<Op, List<RoundResult>> = emptyMap(),
    val knownNames: Map<String, String> = emptyMap(),
    val deletedPlayers: Set<String> = emptySet(),
) {
    /**
     * These per-Op accessors return an empty map or list when the op has no entry, so callers
     * never handle null.
     */
    fun memory(op: Op) = memories[op] ?: emptyMap()
    fun skills(op: Op) = skills[op] ?: emptyMap()
    fun results(op: Op) = results[op] ?: emptyList()
}
