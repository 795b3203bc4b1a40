package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.listen.HeardResult
import kotlinx.coroutines.delay

/** Waits [window] seconds, then resolves the tap as Nothing/timeout. */
suspend fun getAnswerTimeout(window: Double, game: Game) {
    // Seconds to milliseconds, truncated: 2.5 gives 2500 ms; cancellation skips the resolve.
    delay((window * 1000).toLong())
    game.resolveTap(HeardResult.Nothing(HeardResult.Reason.TIMEOUT, ""))
}
