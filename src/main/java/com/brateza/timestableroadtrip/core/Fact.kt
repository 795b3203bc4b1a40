/*
 * Serializable per-fact progress record; every field defaults to zero or empty.
 */
package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

@Serializable
data class Fact(
    val box: Int = 0,
    val seen: Int = 0,
    val right: Int = 0,
    val secs: Double = 0.0,
    val history: List<Attempt> = emptyList(),
)
