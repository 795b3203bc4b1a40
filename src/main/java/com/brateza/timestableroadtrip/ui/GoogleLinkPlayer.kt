package com.brateza.timestableroadtrip.ui

import androidx.compose.runtime.MutableState
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.game.Game

/** Links one player to Google, then stores the error and clears the busy player. */
internal suspend fun googleLinkPlayer(
    game: Game,
    config: PlayerConfig,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    error.value = game.linkGoogle(config.id)
    // Reset after the error is set, so the result is in place when busy clears.
    busy.value = null
}
