/*
 * Enumerates the four screen states: setup, playing, results and stats.
 */
package com.brateza.timestableroadtrip.game

enum class Screen {
    setup,
    playing,
    results,
    stats
}
