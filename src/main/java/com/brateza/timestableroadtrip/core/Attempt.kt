/*
 * Serializable record of one attempt: correctness, seconds and a timestamp, all defaulted.
 */
package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

@Serializable
data class Attempt(val ok: Boolean = false, val secs: Double = 0.0, val at: Double = 0.0)
