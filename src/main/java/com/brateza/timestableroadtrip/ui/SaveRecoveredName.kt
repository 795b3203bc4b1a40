package com.brateza.timestableroadtrip.ui

import androidx.compose.runtime.MutableState
import com.brateza.timestableroadtrip.game.Game

class SaveRecoveredName(private val text: String,
        private val game: Game,
        private val onDone: () -> Unit,
        private val error: MutableState<String>,
        private val busy: MutableState<String?>) : () -> Unit {
    /**
     * Every call forwards the same captured text, game and state objects to saveRecoveredName.
     */
    override fun invoke(): Unit =
            saveRecoveredName(text, game, onDone, error, busy)
}
