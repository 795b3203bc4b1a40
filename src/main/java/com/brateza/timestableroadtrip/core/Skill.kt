package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/**
 * Persisted skill state. [theta] is the overall ability estimate (0 by default);
 * [numbers] holds a score per number, keyed by the number as text; [answers] is
 * how many answers have been counted; [clock] is the answer-time estimate.
 */
@Serializable
data class Skill(
    var theta: Double = 0.0,
    var numbers: Map<String, Double> = emptyMap(),
    var answers: Int = 0,
    var clock: Double = 10.0,
)
