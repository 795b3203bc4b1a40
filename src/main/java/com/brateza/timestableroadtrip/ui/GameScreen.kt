/*
 * Draws the in-game screen entirely from one Game object and sends every tap back to it through
 * game.keypad, repeatTapped, skipTapped, pauseTapped and quit. GameScreen stacks a progress strip,
 * scoreboard, optional notice, question panel, optional keypad and control row, and each private
 * helper draws one of those pieces. The question panel switches layout between voice mode and
 * keypad mode, and a non-empty tip takes the answer area in both modes. TimerBar and
 * PointsCountdown each run their own loop keyed on the same listenStart and listenSeconds, so both
 * restart together when a question begins. Both loops measure elapsed time against
 * SystemClock.uptimeMillis, so listenStart has to be on that clock.
 */
package com.brateza.timestableroadtrip.ui

import android.os.SystemClock
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateza.timestableroadtrip.core.Scoring
import com.brateza.timestableroadtrip.game.Feedback
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.MicState
import com.brateza.timestableroadtrip.game.PlayerState
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * GameScreen holds no state of its own: every value is read from game on each recomposition, and
 * every button forwards to a game method.
 */
@Composable
fun GameScreen(game: Game) {
    // Soft feedback glow behind everything.
    val glowColor by animateColorAsState(
        targetValue = when (game.feedback) {
            // Good and bad feedback fade to a 25% tint over 300 ms, and any other feedback value
            // fades back to transparent, so the glow clears once feedback resets.
            Feedback.good -> Theme.good.copy(alpha = 0.25f)
            Feedback.bad -> Theme.bad.copy(alpha = 0.25f)
            else -> Color.Transparent
        }, animationSpec = tween(300), label = "glow"
    )

    Column(
        modifier = Modifier.fillMaxSize()
            .drawBehind {
                // drawBehind sits before the padding in the chain, so the glow covers the padded
                // edges too, centred on the column with a 420 dp radius.
                drawRect(Brush.radialGradient(listOf(glowColor, Color.Transparent),
                    center = center, radius = 420.dp.toPx()))
            }
            .padding(16.dp)
            .wrapContentWidth().widthIn(max = 700.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Road-progress strip
        Box(
            Modifier.fillMaxWidth().height(4.dp)
                .background(Theme.panel2, RoundedCornerShape(2.dp))
        ) {
            // The clamp keeps the fraction within the 0..1 range that fillMaxWidth accepts.
            Box(Modifier.fillMaxHeight().fillMaxWidth(game.progress.coerceIn(0f, 1f))
                .background(Theme.gold, RoundedCornerShape(2.dp)))
        }

        // Scoreboard
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives every player an equal share of the row, and only the card whose
            // index equals currentIndex is drawn as active.
            game.players.forEachIndexed { i, p -> ScoreCard(p, i == game.currentIndex, Modifier.weight(1f)) }
        }

        // Why the round switched to the keypad, shown while the game keeps it set.
        // Kept small: the keypad screen has little height to spare.
        game.notice?.let {
            // When notice is null nothing is drawn here, and the scoreboard sits directly above
            // the first spacer.
            T(it, Type.caption, modifier = Modifier.fillMaxWidth()
                .background(Theme.noticeBg, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp))
        }

        // This spacer and the one below the panel share the leftover height equally, which centres
        // the question panel vertically.
        Spacer(Modifier.weight(1f))

        // The question
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Theme.panel.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
                .padding(horizontal = 12.dp, vertical = if (game.usingVoice) 28.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (game.usingVoice) 14.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            T(game.whoText, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Theme.gold,
                textAlign = TextAlign.Center)

            // This uses the same feedback mapping as the glow but at full strength, with the
            // default spring instead of a 300 ms tween.
            val problemColor by animateColorAsState(
                targetValue = when (game.feedback) {
                    Feedback.good -> Theme.good
                    Feedback.bad -> Theme.bad
                    else -> Color.White
                }, label = "problem"
            )
            // Auto-shrinks if a big number overflows.
            val pSize = when {
                // The order of the checks matters. A tip wins even in voice mode, so voice with a
                // tip gives 64, voice alone gives 120, and keypad mode gives 84 before any
                // auto-shrink.
                game.tip.isNotEmpty() -> 64     // explanation follows below
                game.usingVoice -> 120
                else -> 84
            }
            // AutoSizeText keys its state on text and size, so a new problem or a mode switch
            // restarts the fitting at full scale.
            AutoSizeText(
                game.problem, fontSize = pSize.sp, color = problemColor
            )

            // Timer: depleting bar + the points you'd win if you answer right now.
            Row(
                Modifier.widthIn(max = 340.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both widgets get the same window and restart together, so the draining bar and
                // the "+N" label always describe the same question.
                TimerBar(game.listenStart, game.listenSeconds, Modifier.weight(1f).height(10.dp))
                PointsCountdown(game.listenStart, game.listenSeconds)
            }

            // Feedback badge
            // A single space keeps the badge line's height when empty, so the panel doesn't jump
            // when feedback appears.
            T(game.badge.ifEmpty { " " }, fontSize = Type.title2, fontWeight = FontWeight.Bold, color = Theme.gold,
                textAlign = TextAlign.Center)
            // The same canRedo flag also relabels the Replay button as "Try again", which is the
            // button this hint points to.
            if (game.canRedo) {
                T("Heard wrong? Tap Try again.", fontSize = Type.headline, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)
            }
            // A tip replaces the whole answer area: the heard text, mic indicator and typed entry
            // are all hidden while it shows.
            if (game.tip.isNotEmpty()) {
                T(
                    "💡 ${game.tip}",
                    modifier = Modifier.fillMaxWidth()
                        .background(Theme.gold.copy(alpha = 0.16f), RoundedCornerShape(16.dp))
                        .border(1.dp, Theme.gold.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    fontSize = 19.sp, fontWeight = FontWeight.SemiBold
                )
            } else if (game.usingVoice) {
                // A single space keeps the line's height when nothing has been heard, and maxLines
                // = 2 caps how far a long transcript can grow the panel.
                T(
                    game.heard.ifEmpty { " " },
                    fontSize = Type.title3, color = Theme.muted, maxLines = 2,
                    textAlign = TextAlign.Center
                )
                MicIndicator(game.mic)
            } else {
                // The typed answer — the number pad below is the real "input box".
                T(
                    game.entry.ifEmpty { "?" },
                    modifier = Modifier.widthIn(min = 140.dp)
                        .background(Theme.panel2, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    fontSize = 44.sp, fontWeight = FontWeight.ExtraBold,
                    color = if (game.entry.isEmpty()) Theme.muted else Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }

        // The keypad exists only in keypad mode, so in voice mode this spacer and the one above
        // absorb its height.
        Spacer(Modifier.weight(1f))
        if (!game.usingVoice) {
            // Keys arrive as their literal labels, including "⌫" and "✓", so game.keypad has to
            // recognise those strings.
            Keypad { key -> game.keypad(key) }
        }

        // Control row
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both labels call repeatTapped, so Game alone decides whether a tap repeats the
            // question or redoes the answer.
            ControlButton(Icons.Filled.Replay, if (game.canRedo) "Try again" else "Repeat", Modifier.weight(1f)) { game.repeatTapped() }
            ControlButton(Icons.Filled.SkipNext, "Skip", Modifier.weight(1f)) { game.skipTapped() }
            ControlButton(
                if (game.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                if (game.paused) "Resume" else "Pause", Modifier.weight(1f)
            ) { game.pauseTapped() }
            ControlButton(Icons.Filled.Close, "End", Modifier.weight(1f)) { game.quit() }
        }
    }
}

/** Measures the large text (invisibly), shrinks it until it fits, then reveals it. */
@Composable
fun AutoSizeText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    minScale: Float = 0.3f
) {
    // Each layout pass that overflows cuts the scale by 10% and triggers a new pass, e.g. 1 → 0.9
    // → 0.81 and so on. The text stays invisible until a pass fits, or until the scale is held at
    // minScale, e.g. 0.28 is raised to 0.3 and the next overflow sets ready. Changing only the
    // color does not restart this.
    var scale by remember(text, fontSize) { mutableFloatStateOf(1f) }
    var ready by remember(text, fontSize) { mutableStateOf(false) }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().alpha(if (ready) 1f else 0f),
        color = color,
        maxLines = 1,
        onTextLayout = { r ->
            if (r.didOverflowWidth && scale > minScale) scale = max(minScale, scale * 0.9f) else ready = true
        },
        style = TextStyle(
            fontSize = fontSize * scale,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    )
}

@Composable
private fun ControlButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The whole 60 dp column is the tap target, not just the icon or label.
    Column(
        modifier = modifier.height(60.dp)
            .background(Theme.panel2, RoundedCornerShape(14.dp))
            .plainClick(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
        Spacer(Modifier.height(4.dp))
        T(label, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Inactive cards are dimmed to 70% on the plain panel colour with a zero-width border, so only the
 * active card shows the gold outline.
 */
@Composable
private fun ScoreCard(p: PlayerState, active: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .alpha(if (active) 1f else 0.7f)
            .background(if (active) Theme.panel2 else Theme.panel, shape)
            .border(if (active) 3.dp else 0.dp,
                if (active) Theme.gold else Color.Transparent, shape)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        T("${p.config.avatar} ${p.config.spokenName}", fontSize = Type.headline,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
        T("${p.points}", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
            color = if (active) Theme.gold else Color.White)
        // For example, 4 right of 5 asked at 80% with a streak of 3 reads "4/5 · 80% · 🔥3". The
        // percentage stays hidden until something is asked, and the streak appears only from 3
        // upward.
        T(
            "${p.right}/${p.asked}" + (if (p.asked > 0) " · ${p.percent}%" else "") +
                (if (p.streak >= 3) " · 🔥${p.streak}" else ""),
            fontSize = Type.caption, color = Theme.muted, maxLines = 1
        )
    }
}

@Composable
private fun TimerBar(listenStart: Long?, listenSeconds: Double, modifier: Modifier) {
    // The fraction is remembered without keys, and the effect below overwrites it whenever a new
    // window starts.
    var fraction by remember { mutableFloatStateOf(0f) }
    // Drains the bar once per frame until the time runs out; restarts when a new question begins.
    LaunchedEffect(listenStart, listenSeconds) {
        // With no listening window the bar is shown empty, and no frame loop runs.
        if (listenStart == null) {
            fraction = 0f
            return@LaunchedEffect
        }
        while (true) {
            // withFrameMillis suspends until the next frame, so the loop updates once per frame
            // instead of spinning.
            withFrameMillis { }           // one frame, then sample the clock
            // For example, with listenSeconds = 8 and 2 s elapsed, 1 − 2/8 = 0.75. Once elapsed
            // reaches or passes 8 s the value clamps to 0 and the loop ends.
            fraction = (1.0 - ((SystemClock.uptimeMillis() - listenStart) / 1000.0)
                    / listenSeconds).coerceIn(0.0, 1.0).toFloat()
            if (fraction <= 0f) break
        }
    }
    Box(modifier.background(Theme.panel, CircleShape)) {
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(fraction)
                .background(
                    when {
                        // Thresholds are checked from the top: 0.75 is good, 0.3 is gold, and 0.2
                        // or less is bad.
                        fraction > 0.5f -> Theme.good
                        fraction > 0.2f -> Theme.gold
                        else -> Theme.bad
                    }, CircleShape
                )
        )
    }
}

/** Live "+N" — the points this answer is worth right now. */
@Composable
private fun PointsCountdown(listenStart: Long?, listenSeconds: Double) {
    // The value starts at MAX_POINTS until the first sample of a window replaces it.
    var pts by remember { mutableIntStateOf(Scoring.MAX_POINTS) }
    LaunchedEffect(listenStart, listenSeconds) {
        // With no listening window, the label falls back to the MAX_POINTS shown before any
        // question starts.
        if (listenStart == null) { pts = Scoring.MAX_POINTS; return@LaunchedEffect }
        // This loop never breaks on its own. It polls every 100 ms until a key change or leaving
        // composition cancels the effect, and the point value comes only from Scoring.speedPoints.
        while (true) {
            val elapsed = (SystemClock.uptimeMillis() - listenStart) / 1000.0
            pts = Scoring.speedPoints(elapsed, listenSeconds)
            delay(100)
        }
    }
    // The fixed 64 dp width stops the timer bar from resizing as the digit count changes.
    T("+$pts", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
        color = if (listenStart != null) Theme.gold else Theme.muted,
        modifier = Modifier.width(64.dp), textAlign = TextAlign.End)
}

@Composable
private fun MicIndicator(mic: MicState) {
    // The pulse animates all the time, but it is applied as scale only while listening.
    val transition = rememberInfiniteTransition(label = "mic")
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = 1.4f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "pulse"
    )
    // A when expression with no else must cover every MicState value. The space label for idle
    // keeps the row's height.
    val (dot, label) = when (mic) {
        MicState.listening -> Theme.bad to "Listening…"
        MicState.speaking -> Theme.accent to "Talking…"
        MicState.paused -> Theme.gold to "Paused"
        MicState.tap -> Color.Gray to "Tap your answer"
        MicState.idle -> Color.Gray to " "
    }
    Row(Modifier.heightIn(min = 30.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(18.dp).scale(if (mic == MicState.listening) pulse else 1f)
                .background(dot, CircleShape)
        )
        T(label, fontSize = Type.headline, fontWeight = FontWeight.SemiBold, color = Theme.muted)
    }
}

@Composable
private fun Keypad(onKey: (String) -> Unit) {
    // chunked(3) turns the twelve keys into four rows: 1–3, 4–6, 7–9, then ⌫, 0 and ✓.
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        keys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { key ->
                    Box(
                        Modifier.weight(1f).height(56.dp)
                            .background(if (key == "✓") Theme.good else Theme.panel2,
                                RoundedCornerShape(14.dp))
                            .plainClick { onKey(key) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Only the ✓ key gets dark text, to contrast with its good-coloured
                        // background, and every other key is white on panel2.
                        T(
                            key, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                            color = if (key == "✓") Color(0xFF003B1F) else Color.White
                        )
                    }
                }
            }
        }
    }
}
