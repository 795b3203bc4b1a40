package com.brateza.timestableroadtrip.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.PlayerState

@Composable
fun ResultsScreen(game: Game) {
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).wrapContentWidth().widthIn(max = 680.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            T(game.resultsTitle, Type.largeTitle, FontWeight.ExtraBold, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp))
            val ranked = game.ranked
            // Places are only shown when there is someone to compare with.
            ranked.forEachIndexed { i, p -> ResultCard(p, if (ranked.size > 1) i + 1 else null) }
            BigButton("Play again") { game.start() }
            GhostButton("🏠 Home") { game.backToSetup() }
        }
        // Drawn over the content; it takes no taps, so the buttons still work beneath it.
        if (game.showConfetti) Confetti(Modifier.fillMaxSize())
    }
}

@Composable
private fun ResultCard(p: PlayerState, place: Int?) {
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            place?.let { T(listOf("🥇", "🥈", "🥉").getOrElse(it - 1) { _ -> "$it." }, Type.title2) }
            T("${p.config.avatar} ${p.config.spokenName}", Type.title3, FontWeight.Bold,
                modifier = Modifier.weight(1f), maxLines = 1)
            T("${p.points}", Type.title, FontWeight.ExtraBold, color = Theme.gold)
        }
        T(
            "${p.right}/${p.asked} right" + (if (p.asked > 0) " · ${p.percent}%" else "") +
                (if (p.best > 0) " · 🔥 best streak ${p.best}" else ""),
            Type.subheadline, color = Theme.muted
        )
        p.fastest?.let { T("⚡ Fastest: ${it.q.text} in ${"%.1f".format(it.secs)}s", Type.subheadline, color = Theme.muted) }
        if (p.misses.isNotEmpty()) {
            T("To practise: " + p.misses.map { it.full }.distinct().joinToString("  ·  "), Type.subheadline, color = Theme.bad)
        }
        for (m in p.milestones) T("⭐ $m", Type.subheadline, FontWeight.SemiBold, color = Theme.gold)
        p.newClock?.let { T("⏱ ${it.toInt()}s clock", Type.footnote, color = Theme.muted) }
    }
}
