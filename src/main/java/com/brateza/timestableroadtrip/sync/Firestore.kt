package com.brateza.timestableroadtrip.sync

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Builds and reads Firestore REST documents: `{"fields": {name: value}}`, where each value is
 * typed, e.g. `{"stringValue": "..."}`, `{"integerValue": "3"}`, `{"mapValue": {"fields": ...}}`
 * or `{"timestampValue": "2024-01-01T00:00:00Z"}`.
 */
object Firestore {

    /** A document body from its typed field values. */
    fun document(fields: Map<String, JsonElement>): JsonObject =
        JsonObject(mapOf("fields" to JsonObject(fields)))

    fun string(value: String): JsonObject = JsonObject(mapOf("stringValue" to JsonPrimitive(value)))

    // Firestore sends and takes 64-bit integers as decimal strings.
    private fun integer(value: Long): JsonObject = JsonObject(mapOf("integerValue" to JsonPrimitive(value.toString())))

    /** Epoch milliseconds as an RFC 3339 UTC timestamp. */
    fun timestamp(millis: Long): JsonObject =
        JsonObject(mapOf("timestampValue" to JsonPrimitive(Instant.ofEpochMilli(millis).toString())))

    private fun map(fields: Map<String, JsonElement>): JsonObject =
        JsonObject(mapOf("mapValue" to JsonObject(mapOf("fields" to JsonObject(fields)))))

    /** The typed fields of a fetched document; empty when it has none. */
    fun fieldsOf(doc: JsonObject): JsonObject = doc["fields"] as? JsonObject ?: JsonObject(emptyMap())

    /** A string field's text, or null when the field is missing or not a string. */
    fun stringField(fields: JsonObject, name: String): String? = stringOf(fields[name])

    /** The string entries of a `users/{uid}` document's `progress` map. */
    fun progressOf(fields: JsonObject): Map<String, String> {
        val map = (fields["progress"] as? JsonObject)?.get("mapValue") as? JsonObject ?: return emptyMap()
        val inner = map["fields"] as? JsonObject ?: return emptyMap()
        return buildMap { inner.forEach { (k, v) -> stringOf(v)?.let { put(k, it) } } }
    }

    /** A `users/{uid}` document: the account's profile and its saved progress. */
    fun userDoc(profile: Map<String, String>, progress: Map<String, String>, nowMillis: Long): JsonObject =
        document(
            mapOf(
                "profile" to map(profile.mapValues { string(it.value) }),
                "progress" to map(progress.mapValues { string(it.value) }),
                "updated" to timestamp(nowMillis),
            ),
        )

    /**
     * A `boards/{school}/players/{uid}` row: points per operation all time and in the week
     * [weekId].
     */
    fun boardRowDoc(
        shortName: String,
        avatar: String,
        grade: String,
        points: Map<String, Int>,
        week: Map<String, Int>,
        weekId: String,
        nowMillis: Long,
    ): JsonObject =
        document(
            mapOf(
                "name" to string(shortName),
                "avatar" to string(avatar),
                "grade" to string(grade),
                "points" to map(points.mapValues { integer(it.value.toLong()) }),
                "week" to map(week.mapValues { integer(it.value.toLong()) }),
                "weekId" to string(weekId),
                "updated" to timestamp(nowMillis),
            ),
        )

    private fun stringOf(value: JsonElement?): String? =
        ((value as? JsonObject)?.get("stringValue") as? JsonPrimitive)?.contentOrNull
}
