/*
 * Shared look for the app's screens: a colour palette, two modifier helpers, a text wrapper and
 * three controls built from them. T sets the text style, taking its default size from Type, and
 * SectionTitle and the three controls draw their labels through it. GhostButton and BigButton each
 * remember their own MutableInteractionSource and read its pressed state to restyle themselves
 * instead of showing a ripple. Segments uses plainClick, so its options get no ripple either.
 */
package com.brateza.timestableroadtrip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** App colour palette. */
object Theme {
    val bg = Color(0xFF1B1446)
    val bgTop = Color(0xFF3A2C94)
    val panel = Color(0xFF2A2166)
    val panel2 = Color(0xFF352A7D)
    val muted = Color(0xFFB9B2E8)
    val good = Color(0xFF3EE08F)
    val bad = Color(0xFFFF6B6B)
    val gold = Color(0xFFFFD23F)
    val accent = Color(0xFF6C8CFF)
    val noticeBg = Color(0xFF592140)
}

/**
 * Background comes before padding, so the 16dp inset sits inside the rounded panel rather than
 * outside it.
 */
fun Modifier.card(): Modifier =
    this.fillMaxWidth().background(Theme.panel, RoundedCornerShape(20.dp)).padding(16.dp)

// Clickable with button semantics but no ripple indication.
fun Modifier.plainClick(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = null, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)

/**
 * Line height is always 1.25 times the font size, so the 17sp body default gets 21.25sp; the
 * default maxLines of Int.MAX_VALUE leaves wrapping unlimited.
 */
@Composable
fun T(
    text: String,
    fontSize: TextUnit = Type.body,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = Color.White,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    letterSpacing: TextUnit = TextUnit.Unspecified,
) {
    Text(
        text,
        modifier = modifier,
        color = color,
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = fontWeight,
            letterSpacing = letterSpacing,
            lineHeight = fontSize * 1.25,
        ),
        textAlign = textAlign,
        maxLines = maxLines,
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased and drawn at the subheadline size with 1sp letter spacing, so any
    // caller's text looks like a section label.
    T(
        text.uppercase(),
        fontSize = Type.subheadline,
        fontWeight = FontWeight.Bold,
        color = Theme.muted,
        modifier = modifier,
        letterSpacing = 1.sp,
    )
}

@Composable
fun GhostButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Remembered so the same source, and so the same pressed state, survives recomposition.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Pressed takes priority in the alpha choice (0.7); otherwise an enabled button is opaque and
    // a disabled one is 0.6. Padding comes last, so the padded area is clickable too.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (pressed) 0.7f else if (enabled) 1f else 0.6f)
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.panel2)
            .clickable(interactionSource = src, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        T(label, fontSize = Type.headline, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

@Composable
fun BigButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val shape = RoundedCornerShape(18.dp)
    // The disabled dimming is applied to the outer box, so the face and the shadow fade together.
    Box(modifier = modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.5f), contentAlignment = Alignment.TopStart) {
        // Shadow layer below the face; the face moves down onto it while pressed.
        Box(Modifier.matchParentSize().offset(y = if (pressed) 2.dp else 6.dp).background(Color(0xFFC77D00), shape))
        // At rest the face has no offset and the shadow is pushed 6dp down, showing a 6dp band
        // below the face. When pressed, the face moves 4dp down and the shadow only 2dp, so the
        // face ends 2dp below the shadow and hides it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = if (pressed) 4.dp else 0.dp)
                .clip(shape)
                .background(Brush.verticalGradient(listOf(Color(0xFFFFE066), Color(0xFFFFB803))))
                .clickable(interactionSource = src, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // A single line keeps the button height fixed however long the label is.
            T(label, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF291A00),
                textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

/**
 * Each option gets an equal share of the width through weight(1f).
 */
@Composable
fun <V> Segments(selected: V, options: List<Pair<V, String>>, modifier: Modifier = Modifier, onSelect: (V) -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Theme.panel2, RoundedCornerShape(13.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((value, title) in options) {
            // Matched with ==, so every option equal to selected is highlighted, and if none is
            // equal, none is.
            val isSelected = value == selected
            // Tapping an option that is already selected still calls onSelect.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Theme.accent else Color.Transparent)
                    .plainClick { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) {
                T(title, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    color = if (isSelected) Color.White else Theme.muted, maxLines = 1)
            }
        }
    }
}
