package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.CloudSync
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.appJson
import com.brateza.timestableroadtrip.core.refToUnixMillis
import com.brateza.timestableroadtrip.game.Rounds
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.encodeToString

/**
 * Pure transforms between one player's slice of [SyncData] and the `progress` map saved in that
 * player's own Google account. No SDKs, no IO.
 *
 * Each operation has up to three entries, under the same keys the device stores them under
 * (Op.storeKey): the player's facts, their skill, and their rounds. In the account the rounds
 * carry the account's uid as their player; on the device they carry the player's id.
 */
object PlayerSync {

    /** What gets written for one player: the progress map and their board row's numbers. */
    data class Upload(
        val progress: Map<String, String>,
        /** All-time points per operation, keyed by Op.rawValue. */
        val points: Map<String, Int>,
        /** This week's points per operation, keyed by Op.rawValue. */
        val week: Map<String, Int>,
        /** The week those points belong to: the date of its Monday, e.g. "2024-06-03". */
        val weekId: String,
    )

    /**
     * Merge the account's saved progress into this device's data for [playerId], op by op, with
     * CloudSync's rules. Other players' data is left as it is.
     */
    fun mergeFromCloud(data: SyncData, playerId: String, cloudProgress: Map<String, String>): SyncData {
        val memories = data.memories.toMutableMap()
        val skills = data.skills.toMutableMap()
        val results = data.results.toMutableMap()
        for (op in Op.allCases) {
            // Each entry is merged on its own, so a missing or unreadable one leaves only its own
            // local data as is.
            decodeOrNull<Map<String, Fact>>(cloudProgress[op.storeKey(MEMORY)])?.let {
                memories[op] = CloudSync.mergeMemory(data.memory(op), mapOf(playerId to it))
            }
            decodeOrNull<Skill>(cloudProgress[op.storeKey(SKILLS)])?.let {
                skills[op] = CloudSync.mergeSkills(data.skills(op), mapOf(playerId to it))
            }
            decodeOrNull<List<RoundResult>>(cloudProgress[op.storeKey(RESULTS)])?.let { theirs ->
                // Filed under the player's id first, so rounds already here de-duplicate.
                results[op] = CloudSync.merge(data.results(op), theirs.map { it.copy(player = playerId) })
            }
        }
        return data.copy(memories = memories, skills = skills, results = results)
    }

    /**
     * [playerId]'s progress to save in account [uid], with their points per operation, all time
     * and for the week that holds [nowMillis] in [zone].
     */
    fun upload(data: SyncData, playerId: String, uid: String, nowMillis: Long, zone: ZoneId): Upload {
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val weekStart = Rounds.weekStartRef(today, zone)
        val weekId = Instant.ofEpochMilli(refToUnixMillis(weekStart)).atZone(zone).toLocalDate().toString()

        val progress = LinkedHashMap<String, String>()
        val points = LinkedHashMap<String, Int>()
        val week = LinkedHashMap<String, Int>()
        for (op in Op.allCases) {
            // Only what the player has is written, so an op they never played adds no entries.
            data.memory(op)[playerId]?.let { progress[op.storeKey(MEMORY)] = appJson.encodeToString(it) }
            data.skills(op)[playerId]?.let { progress[op.storeKey(SKILLS)] = appJson.encodeToString(it) }
            val mine = data.results(op).filter { it.player == playerId }
            if (mine.isNotEmpty()) {
                progress[op.storeKey(RESULTS)] = appJson.encodeToString(mine.map { it.copy(player = uid) })
            }
            points[op.rawValue] = mine.sumOf { it.points }
            // weekStart itself is inclusive, as on the family leaderboard.
            week[op.rawValue] = mine.filter { it.date >= weekStart }.sumOf { it.points }
        }
        return Upload(progress, points, week, weekId)
    }

    private const val MEMORY = "memory"
    private const val SKILLS = "skills"
    private const val RESULTS = "results"
}
