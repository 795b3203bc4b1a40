package com.brateza.timestableroadtrip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.Screen

/** Who plays, what and how, then Start; with the family board below. */
@Composable
internal fun SetupScreen(game: Game, openSheet: (Sheet) -> Unit) {
    val context = LocalContext.current
    // VoiceDownload decides once per process whether to fetch the voice unasked.
    LaunchedEffect(Unit) { VoiceDownload.autoStart(context) }
    val s = game.settings
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).wrapContentWidth().widthIn(max = 680.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T("🚗 Times Tables", 30.sp, FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
        RecoveredPlayers(game)
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Who's playing? (up to ${Game.MAX_PLAYERS})")
            if (game.family.isEmpty()) T("Add a player to start.", Type.subheadline, color = Theme.muted)
            for (p in game.family) {
                // Tapping the row toggles playing; Game refuses a fifth player.
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (p.playing) Theme.panel2 else Color.Transparent, RoundedCornerShape(14.dp))
                        .plainClick { game.togglePlaying(p.id) }
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(48.dp).background(if (p.playing) Theme.accent else Theme.panel2, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { T(p.avatar, fontSize = 28.sp) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        T(p.spokenName, Type.headline, FontWeight.SemiBold, maxLines = 1)
                        T(game.summary(p, s.mode), Type.caption, color = Theme.muted, maxLines = 2)
                    }
                    T(if (p.playing) "✅" else "⬜", Type.title3)
                    T("Edit", Type.footnote, FontWeight.Bold, color = Theme.gold,
                        modifier = Modifier.plainClick { openSheet(Sheet.EditPlayer(p.id)) })
                }
            }
            // The family holds at most MAX_FAMILY players, counting any still waiting for a name.
            GhostButton("➕ Add a player", enabled = s.players.size < Game.MAX_FAMILY) { openSheet(Sheet.AddPlayer) }
        }
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Practise")
            // The signs alone: four worded labels don't fit side by side on a phone.
            Segments(s.mode, Op.allCases.map { it to it.symbol }) { o -> game.updateSettings { it.copy(mode = o) } }
            SectionTitle("Questions each")
            Segments(s.perPlayer, listOf(5, 10, 15, 20).map { it to "$it" }) { n -> game.updateSettings { it.copy(perPlayer = n) } }
            SectionTitle("Answer by")
            Segments(s.useVoice, listOf(true to "🎤 Voice", false to "⌨️ Keypad")) { v -> game.updateSettings { it.copy(useVoice = v) } }
        }
        BigButton("Start", enabled = game.settingsPlaying.isNotEmpty()) { game.start() }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("📊 Stats", Modifier.weight(1f)) { game.screen = Screen.stats }
            GhostButton("⚙️ Settings", Modifier.weight(1f)) { openSheet(Sheet.Settings) }
        }
        if (game.family.isNotEmpty()) FamilyBoard(game)
    }
}

/** Points, wins, rounds, percent right and automatic facts per player, this week or all time,
 *  for one operation or all. */
@Composable
private fun FamilyBoard(game: Game) {
    var thisWeek by remember { mutableStateOf(true) }
    var op by remember { mutableStateOf<Op?>(null) }
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("🏆 Family board")
        Segments(thisWeek, listOf(true to "This week", false to "All time")) { thisWeek = it }
        Segments(op, listOf<Pair<Op?, String>>(null to "All") + Op.allCases.map { it to it.symbol }) { op = it }
        game.leaderboard(op, thisWeek).forEachIndexed { i, r ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                T("${i + 1}", Type.headline, FontWeight.Bold, color = Theme.muted, modifier = Modifier.width(20.dp))
                T(r.player.avatar, Type.title2)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(r.player.spokenName, Type.headline, FontWeight.SemiBold, maxLines = 1)
                    T("${r.wins} ${if (r.wins == 1) "win" else "wins"} · ${r.rounds} ${if (r.rounds == 1) "round" else "rounds"} · ${r.percent}% right · ${r.automatic} automatic",
                        Type.caption, color = Theme.muted)
                }
                T("${r.points}", Type.title2, FontWeight.ExtraBold, color = Theme.gold)
            }
        }
    }
}
