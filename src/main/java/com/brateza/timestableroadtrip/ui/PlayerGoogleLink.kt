package com.brateza.timestableroadtrip.ui

import androidx.compose.runtime.MutableState
import com.brateza.timestableroadtrip.game.Game

/** Links the player to Google, then stores the error and clears the linking flag. */
internal suspend fun playerGoogleLink(
    game: Game,
    id: String,
    linkError: MutableState<String?>,
    linking: MutableState<Boolean>,
) {
    // Stored even when null, so an earlier link error does not linger.
    linkError.value = game.linkGoogle(id)
    linking.value = false
}
