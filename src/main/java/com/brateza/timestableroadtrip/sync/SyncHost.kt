/*
 * The store interface the sync layer reads and writes per-Op memories, skills and results through,
 * plus mutable settings; the setters replace a whole collection for one Op, and saving is a
 * separate per-Op call.
 */
package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.GameSettings
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill

/**
 * The read/write surface the sync layer needs from the store.
 */
interface SyncHost {
    fun memory(op: Op): Map<String, Map<String, Fact>>
    fun skills(op: Op): Map<String, Skill>
    fun results(op: Op): List<RoundResult>
    var settings: GameSettings

    /**
     * This takes the same nested shape that SyncData.memory(op) returns, so that value can be
     * passed straight in.
     */
    fun setMemory(op: Op, value: Map<String, Map<String, Fact>>)
    fun setSkills(op: Op, value: Map<String, Skill>)
    fun setResults(op: Op, value: List<RoundResult>)
    fun saveProgress(op: Op)
}
