package com.brateza.timestableroadtrip.ui

import androidx.compose.runtime.MutableState
import com.brateza.timestableroadtrip.game.Game

class SheetsKtExternalSyntheticLambda13(private val text: String,
        private val game: Game,
        private val onDone: () -> Unit,
        private val error: MutableState<String>,
        private val busy: MutableState<String?>) : () -> Unit {
    /**
     * Every call forwards the same captured text, game and state objects to sheetsLambda13.
     */
    override fun invoke(): Unit =
            sheetsLambda13(text, game, onDone, error, busy)
}
