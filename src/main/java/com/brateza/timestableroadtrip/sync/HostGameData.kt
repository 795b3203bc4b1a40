package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.GoogleLink
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.Store
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Adapts the live [SyncHost] into a [GameData] read/write surface: each setter updates the
 * host's own state and persists it.
 */
class HostGameData(private val host: SyncHost) : GameData {
    /**
     * Each write assigns a copied settings object instead of mutating the current one.
     */
    override var players: List<PlayerConfig>
        get() = host.settings.players
        set(v) { host.settings = host.settings.copy(players = v) }

    override var familyAccount: GoogleLink?
        get() = host.settings.familyAccount
        set(v) { host.settings = host.settings.copy(familyAccount = v) }

    /**
     * The getter yields an entry for every Op. The setter treats an op missing from v as empty,
     * which clears that op's host data.
     */
    override var memories: Map<Op, Map<String, Map<String, Fact>>>
        get() = Op.allCases.associateWith { host.memory(it) }
        set(v) = writeEach(v, emptyMap(), host::memory, host::setMemory)

    override var skills: Map<Op, Map<String, Skill>>
        get() = Op.allCases.associateWith { host.skills(it) }
        set(v) = writeEach(v, emptyMap(), host::skills, host::setSkills)

    override var results: Map<Op, List<RoundResult>>
        get() = Op.allCases.associateWith { host.results(it) }
        set(v) = writeEach(v, emptyList(), host::results, host::setResults)

    // Device-local values: known names (setter merges into the stored map) and deleted player ids.
    override var knownNames: Map<String, String>
        get() = Store.load(KNOWN_NAMES_KEY, emptyMap(), MapSerializer(String.serializer(), String.serializer()))
        set(v) {
            // This merges rather than replaces: stored names stay and entries in v win per key, so
            // assigning a map can never remove a name.
            Store.save(
                KNOWN_NAMES_KEY,
                Store.load(KNOWN_NAMES_KEY, emptyMap(), MapSerializer(String.serializer(), String.serializer())) + v,
                MapSerializer(String.serializer(), String.serializer()),
            )
        }

    /**
     * Unlike knownNames, assigning here replaces the whole stored set.
     */
    override var deletedPlayers: Set<String>
        get() = Store.load(DELETED_KEY, emptySet(), SetSerializer(String.serializer()))
        set(v) { Store.save(DELETED_KEY, v, SetSerializer(String.serializer())) }

    // One-shot flag: stored as true, cleared by removing the key
    override var overwriteCloudOnce: Boolean
        get() = Store.bool(OVERWRITE_KEY)
        set(v) { if (v) Store.setBool(OVERWRITE_KEY, true) else Store.remove(OVERWRITE_KEY) }

    // Only write (and persist) the ops whose data actually differs from the host's current data
    private fun <T> writeEach(v: Map<Op, T>, empty: T, get: (Op) -> T, set: (Op, T) -> Unit) = Op.allCases.forEach { op ->
        val o = v[op] ?: empty
        // Equal data is skipped, so unchanged ops are neither rewritten nor re-saved. saveProgress
        // runs only after that op's set.
        if (o != get(op)) { set(op, o); host.saveProgress(op) }
    }

    companion object {
        const val KNOWN_NAMES_KEY = "knownNames"

        const val DELETED_KEY = "deletedPlayers"

        const val OVERWRITE_KEY = "overwriteCloudOnce"
    }
}
