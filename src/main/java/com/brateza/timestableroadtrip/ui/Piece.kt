package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.graphics.Color

/** Spawn parameters for one animated piece. */
private class Piece(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val wobble: Float,
    val size: Float,
    val spin: Float,
    val color: Color,
)
