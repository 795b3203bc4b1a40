package com.brateza.timestableroadtrip.ui

import com.brateza.timestableroadtrip.game.Game

/** Runs the microphone test. */
internal suspend fun runMicTest(game: Game) { game.testMic() }
