/*
 * Builds the stats screen, which shows how well each family member knows the facts for one
 * operation. The operation starts from the game settings and can be switched with the segment
 * control. For each member, the screen reads that member's fact memory for the operation and
 * counts the automatic grid facts. It then draws a grid in which `cell` turns each row and column
 * into a shown number and a memory key. `masteryColor` colours each square from
 * `Learning.mastery`, and the "kind" items appear as separate chips.
 */
package com.brateza.timestableroadtrip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Item
import com.brateza.timestableroadtrip.core.Learning
import com.brateza.timestableroadtrip.core.Mastery
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.factKey
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.Screen

@Composable fun StatsScreen(game: Game) {
    // The selection lives only in this screen's state. It is seeded from `game.settings.mode`, and
    // switching tabs here only reassigns `op`; the settings are never written.
    var op by remember { mutableStateOf(game.settings.mode) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).wrapContentWidth().widthIn(max = 680.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T("📊 Who knows what", 30.sp, FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
        // Picking a segment reassigns `op`, which recomposes the grid, counts and hint text for
        // the new operation.
        Segments(op, Op.allCases.map { it to it.label }) { op = it }
        T(
            "Dark green = automatic (fast twice in a row) · Light green = fast & right · Yellow = right but slow · Red = missed last time · Blank = not tried yet",
            Type.footnote,
            color = Theme.muted,
            textAlign = TextAlign.Center,
        )
        // Only shows a hint when `howToRead` returns text, which it does for every operation
        // except multiplication.
        howToRead(op)?.let { T(it, Type.footnote, color = Theme.muted, textAlign = TextAlign.Center) }
        for (who in game.family) {
            // A member with no entry gets an empty map, so every lookup below returns null.
            val memory = game.memory(op)[who.id] ?: emptyMap()
            // The headline count uses only the grid facts. Items where `isKind` is true are left
            // out here and shown as chips instead.
            val items = Item.all(op).filter { !it.isKind }
            val automatic = items.count { Learning.mastery(memory[it.key]) == Mastery.automatic }
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("${who.avatar} ${who.spokenName} — $automatic of ${items.size} facts automatic")
                T(game.summary(who, op), Type.footnote, color = Theme.muted)
                FactGrid(op, memory)
                // The chip section is drawn only when this operation has at least one `isKind`
                // item.
                if (Item.all(op).any { it.isKind }) {
                    T("Bigger numbers", Type.caption, FontWeight.Bold, color = Theme.muted, modifier = Modifier.padding(top = 4.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (item in Item.all(op).filter { it.isKind }) {
                            val f = memory[item.key]
                            // Text is white when there is no record and black otherwise, so it
                            // stays readable on the faint untried background and on the solid
                            // colours.
                            T(
                                Item.kindName(item.key), Type.caption, FontWeight.Bold,
                                color = if (f == null) Color.White else Color.Black,
                                modifier = Modifier.background(masteryColor(f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
        }
        GhostButton("🏠 Home") { game.screen = Screen.setup }
    }
}

/**
 * The `when` lists every `Op` case, so adding an operation will not compile until it gets a hint
 * or null.
 */
private fun howToRead(op: Op): String? = when (op) {
    Op.mul -> null
    Op.div -> "Each row divides by its number: the 56 in row ÷8 is 56 ÷ 8."
    Op.add -> "Each square is its row plus its column: 7 + 8 = 15."
    Op.sub -> "Each row takes away its number: the 15 in row −6 is 15 − 6."
}

@Composable private fun FactGrid(op: Op, memory: Map<String, Fact>) {
    // Multiplication and division use a 12 × 12 grid (144 cells), while addition and subtraction
    // use 10 × 10 (100 cells).
    val max = if (op == Op.mul || op == Op.div) 12 else 10
    val size = 11.sp
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // The fixed 26 dp corner cell matches the row-label width below, so the header numbers
            // line up over the weighted columns.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                T(op.symbol, size, FontWeight.SemiBold, color = Theme.muted)
            }
            for (c in 1..max) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Column headers are blank for division and subtraction, because each cell
                    // shows a computed dividend or minuend rather than a column operand.
                    T(if (op == Op.div || op == Op.sub) "" else "$c", size, FontWeight.SemiBold, color = Theme.muted)
                }
            }
        }
        for (r in 1..max) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                    T(when (op) { Op.div -> "÷$r"; Op.sub -> "−$r"; else -> "$r" }, size, FontWeight.SemiBold, color = Theme.muted, maxLines = 1)
                }
                for (c in 1..max) {
                    // `cell` supplies both the text and the key into `memory`, so the shown number
                    // and the looked-up fact always come from the same row and column.
                    val (sym, key) = cell(op, r, c)
                    val f = memory[key]
                    Box(
                        Modifier.weight(1f).heightIn(min = 24.dp)
                            .background(masteryColor(f), RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Three-character values such as 144 or 100 drop to 10 sp so they fit the
                        // narrow squares on one line.
                        T(sym, if (sym.length > 2) 10.sp else size, FontWeight.SemiBold,
                            color = if (f == null) Color.White else Color.Black, maxLines = 1)
                    }
                }
            }
        }
    }
}

// Shown number and memory key for the cell at row r, column c.
private fun cell(op: Op, r: Int, c: Int): Pair<String, String> = when (op) {
    Op.mul -> (r * c).toString() to factKey(r, c)
    // The shown value is the dividend and the key is dividend/divisor. For example, r = 8 and c =
    // 7 shows 56 with the key "56/8".
    Op.div -> (c * r).toString() to "${c * r}/$r"
    // The operands are ordered smallest first, so 8 + 7 and 7 + 8 share the key "7+8", and the
    // grid shows each sum in both cells.
    Op.add -> (r + c).toString() to "${minOf(r, c)}+${maxOf(r, c)}"
    // For example, r = 6 and c = 9 shows 15 with the key "15-6", so each row subtracts its own
    // number.
    Op.sub -> (c + r).toString() to "${c + r}-$r"
}

/**
 * The colour follows the mastery level only. Untried facts get a nearly transparent white, which
 * is why the text is switched to white for cells with no record.
 */
private fun masteryColor(f: Fact?): Color = when (Learning.mastery(f)) {
    Mastery.untried -> Color.White.copy(alpha = 0.07f)
    Mastery.practice -> Color(0xFFEB6161)
    Mastery.learning -> Color(0xFFF2C740)
    Mastery.good -> Color(0xFF8FE08F)
    Mastery.automatic -> Color(0xFF21B866)
}
