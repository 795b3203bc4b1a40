package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.CloudSync
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.appJson
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

/** Pure transforms between [SyncData] and Firestore JSON. No SDKs, no IO. */
object FamilySync {

    /**
     * The family doc fields this app writes — and the only fields it overwrites.
     * Every other field already on the doc is carried over untouched.
     */
    val ownFamilyFields = setOf("roster", "knownNames", "deleted", "ownerEmail", "updated")

    /** Merge a cloud snapshot (family doc + op-keyed [data] docs) with a local one. */
    fun mergeFromCloud(
        local: SyncData,
        family: JsonObject,
        data: Map<Op, JsonObject>,
    ): SyncData {
        // Deletions from both sides are unioned, so a player deleted on either device stays
        // deleted everywhere.
        val deleted = local.deletedPlayers +
            decodeOrNull<Set<String>>(Firestore.stringField(family, "deleted")).orEmpty()
        // A missing or unparsable roster keeps the local players as they are instead of clearing
        // them.
        val players =
            decodeOrNull<List<PlayerConfig>>(Firestore.stringField(family, "roster"))
                ?.let { CloudSync.merge(local.players, it, deleted) }
                ?: local.players
        // Cloud names are kept; local entries win on conflict.
        val knownNames =
            decodeOrNull<Map<String, String>>(Firestore.stringField(family, "knownNames"))
                ?.let { it + local.knownNames }
                ?: local.knownNames

        val memories = local.memories.toMutableMap()
        val skills = local.skills.toMutableMap()
        val results = local.results.toMutableMap()
        for (op in Op.entries) {
            // Ops with no cloud data doc keep their local entries as is, including any for deleted
            // players, because the filtering below is skipped.
            val doc = data[op] ?: continue
            // Each field falls back to the local value on its own, so one bad field doesn't
            // discard the others.
            val mem = decodeOrNull<Map<String, Map<String, Fact>>>(Firestore.stringField(doc, "memory"))
                ?.let { CloudSync.mergeMemory(local.memory(op), it) }
                ?: local.memory(op)
            val skl = decodeOrNull<Map<String, Skill>>(Firestore.stringField(doc, "skills"))
                ?.let { CloudSync.mergeSkills(local.skills(op), it) }
                ?: local.skills(op)
            val res = decodeOrNull<List<RoundResult>>(Firestore.stringField(doc, "results"))
                ?.let { CloudSync.merge(local.results(op), it) }
                ?: local.results(op)
            // Deleted players are removed after merging, so cloud data can't bring them back.
            memories[op] = mem - deleted
            skills[op] = skl - deleted
            results[op] = res.filter { it.player !in deleted }
        }
        return local.copy(
            players = players,
            memories = memories,
            skills = skills,
            results = results,
            knownNames = knownNames,
            deletedPlayers = deleted,
        )
    }

    /**
     * The updated family doc: this app's fields overlaid on [existing] — every field of
     * [existing] not in [ownFamilyFields] is kept as it is.
     */
    fun familyDoc(data: SyncData, ownerEmail: String, nowMillis: Long, existing: JsonObject?): JsonObject =
        Firestore.document(
            buildMap {
                // Existing fields are copied first so this app's own fields, put afterwards,
                // always replace their old values.
                existing?.forEach { (name, value) -> if (name !in ownFamilyFields) put(name, value) }
                put("roster", Firestore.string(appJson.encodeToString(data.players)))
                put("knownNames", Firestore.string(appJson.encodeToString(data.knownNames)))
                put("deleted", Firestore.string(appJson.encodeToString(data.deletedPlayers)))
                put("ownerEmail", Firestore.string(ownerEmail))
                put("updated", Firestore.timestamp(nowMillis))
            },
        )

    /**
     * Unlike the family doc, nothing from an existing data doc is carried over; the doc is written
     * whole.
     */
    fun dataDoc(data: SyncData, op: Op, nowMillis: Long): JsonObject =
        Firestore.document(
            mapOf(
                "memory" to Firestore.string(appJson.encodeToString(data.memory(op))),
                "skills" to Firestore.string(appJson.encodeToString(data.skills(op))),
                "results" to Firestore.string(appJson.encodeToString(data.results(op))),
                "updated" to Firestore.timestamp(nowMillis),
            ),
        )
}

/** Decodes [s] with the app's JSON settings; null if [s] is null or doesn't parse. */
internal inline fun <reified T> decodeOrNull(s: String?): T? =
    if (s == null) {
        null
    } else {
        try {
            appJson.decodeFromString<T>(s)
        } catch (e: Exception) {
            // A parse failure is treated like a missing field, so callers fall back to local data.
            null
        }
    }
