/*
 * Bundles the player list, per-player count, time limit, voice options, operation mode and
 * optional family account into one immutable settings value that can be serialized.
 */
package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key from it; mode and familyAccount
 * go through their named serializers rather than the generated ones.
 */
@Serializable
data class GameSettings(
    val players: List<PlayerConfig> = emptyList(),
    val perPlayer: Int = 10,
    val timeLimit: Double = 8.0,
    val useVoice: Boolean = true,
    val voiceID: String? = null,
    val speechRate: Float = 0.5f,
    val voiceSpeed: Float = 1.0f,
    @Serializable(LenientOpSerializer::class)
    val mode: Op = Op.mul,
    @Serializable(LenientGoogleLinkSerializer::class)
    val familyAccount: GoogleLink? = null
)
