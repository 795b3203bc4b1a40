package com.brateza.timestableroadtrip.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random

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

/**
 * Confetti over the results screen. Each piece starts above the top edge after its delay, falls
 * at its speed (screen heights per second) swaying and spinning, and the animation stops once
 * every piece has fallen past the bottom. It draws only, so taps reach the buttons below.
 */
@Composable
fun Confetti(modifier: Modifier = Modifier) {
    val pieces = remember {
        val colors = listOf(Theme.gold, Theme.good, Theme.bad, Theme.accent, Color.White)
        List(80) {
            Piece(
                x = Random.nextFloat(),
                delay = Random.nextFloat() * 1.5f,
                speed = 0.25f + Random.nextFloat() * 0.35f,
                wobble = Random.nextFloat() * 6.28f,
                size = 6f + Random.nextFloat() * 8f,
                spin = (Random.nextFloat() - 0.5f) * 720f,
                color = colors.random(),
            )
        }
    }
    // Seconds since the confetti started.
    var t by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        val start = withFrameMillis { it }
        while (true) {
            t = (withFrameMillis { it } - start) / 1000f
            if (pieces.all { (t - it.delay) * it.speed > 1.1f }) break
        }
    }
    Canvas(modifier) {
        for (p in pieces) {
            val age = t - p.delay
            if (age < 0f) continue
            val y = (age * p.speed - 0.05f) * size.height
            if (y > size.height) continue
            val x = p.x * size.width + sin(age * 3f + p.wobble) * 20.dp.toPx()
            val s = p.size.dp.toPx()
            rotate(p.spin * age, pivot = Offset(x, y)) {
                drawRect(p.color, topLeft = Offset(x - s / 2, y - s / 4), size = Size(s, s / 2))
            }
        }
    }
}
