/*
 * Immutable row of one player's totals; as a data class, it compares by value and supports copy().
 */
package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.PlayerConfig

data class BoardRow(
    val player: PlayerConfig,
    val points: Int,
    val wins: Int,
    val rounds: Int,
    val percent: Int,
    val automatic: Int,
)
