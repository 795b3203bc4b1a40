package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.GoogleLink
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill

/**
 * The read/write surface the Google sync works through: the family's players and account, the
 * per-operation learning data, and the device-local sync bookkeeping.
 */
interface GameData {
    var players: List<PlayerConfig>
    var familyAccount: GoogleLink?

    /** Keyed by operation; each value is keyed by player id, as in [SyncData]. */
    var memories: Map<Op, Map<String, Map<String, Fact>>>
    var skills: Map<Op, Map<String, Skill>>
    var results: Map<Op, List<RoundResult>>

    var knownNames: Map<String, String>
    var deletedPlayers: Set<String>

    /** Set once to make the next sync write this device's data over the cloud's. */
    var overwriteCloudOnce: Boolean
}
