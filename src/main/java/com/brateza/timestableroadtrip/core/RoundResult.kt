package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/**
 * One player's finished round: [date] on the reference clock (see nowRef). Defaults let stored
 * rounds that lack any field still decode.
 */
@Serializable
data class RoundResult(
    val player: String = "",
    val date: Double = 0.0,
    val points: Int = 0,
    val right: Int = 0,
    val asked: Int = 0,
    val won: Boolean = false,
)
