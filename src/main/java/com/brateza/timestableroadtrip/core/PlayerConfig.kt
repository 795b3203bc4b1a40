package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/** Per-player setup. */
@Serializable
data class PlayerConfig(
    @Serializable(with = UuidStringSerializer::class) val id: String = newId(),
    /** Player name — default "Player". */
    val name: String = "Player",
    /** Emoji shown for the player. */
    val avatar: String = "🦖",
    val tables: Set<Int> = setOf(2, 5, 10),
    val autoLevel: Boolean = true,
    val playing: Boolean = true,
    val needsName: Boolean = false,
    /** The linked Google account, or null when none is linked. */
    @Serializable(with = LenientGoogleLinkSerializer::class) val google: GoogleLink? = null,
) {
    /** The name with leading/trailing tabs and space separators removed, or "Player" if nothing is left. */
    val spokenName: String
        get() = name.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            .ifEmpty { "Player" }
}
