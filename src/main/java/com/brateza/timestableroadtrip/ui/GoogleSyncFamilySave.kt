package com.brateza.timestableroadtrip.ui

import androidx.compose.runtime.MutableState
import com.brateza.timestableroadtrip.game.Game

/** Saves the whole family to Google, then stores the error and clears the busy flag. */
internal suspend fun googleSyncFamilySave(
    game: Game,
    error: MutableState<String?>,
    familyBusy: MutableState<Boolean>,
) {
    // Assigned even when null, which clears any message from an earlier save.
    error.value = game.saveFamilyToGoogle()
    familyBusy.value = false
}
