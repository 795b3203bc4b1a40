package com.brateza.timestableroadtrip.core

import java.util.UUID
import kotlinx.serialization.json.Json

/** Shared JSON configuration. */
val appJson = Json {
    // Fields this model does not declare are skipped.
    ignoreUnknownKeys = true
    encodeDefaults = true
    // Null properties are left out when encoding, and a missing nullable field decodes as null.
    explicitNulls = false
    // A null or unrecognized enum value for a field that has a default decodes as that default.
    coerceInputValues = true
}

/** Sentinel meaning "never happened" — far in the past. */
const val DISTANT_PAST_REF = -63114076800.0

/** Unix seconds at the reference date, 2001-01-01 00:00:00 UTC. */
const val REFERENCE_DATE_UNIX_SECONDS = 978307200.0

/** Current time as seconds since the reference date. */
fun nowRef(): Double = System.currentTimeMillis() / 1000.0 - REFERENCE_DATE_UNIX_SECONDS

/** A reference-date timestamp as Unix epoch milliseconds. */
fun refToUnixMillis(ref: Double): Long = Math.round((ref + REFERENCE_DATE_UNIX_SECONDS) * 1000.0)

/** Epoch milliseconds → reference-date seconds. */
fun refFromUnixMillis(ms: Long): Double = ms / 1000.0 - REFERENCE_DATE_UNIX_SECONDS

/** Uppercase UUID string. */
fun newId(): String = UUID.randomUUID().toString().uppercase()

/** Rounds to the nearest whole number, halves away from zero. */
fun roundHalfAway(x: Double): Double =
    if (x >= 0) kotlin.math.floor(x + 0.5) else kotlin.math.ceil(x - 0.5)
