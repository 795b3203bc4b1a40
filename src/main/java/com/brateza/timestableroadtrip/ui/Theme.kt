package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.graphics.Color

/** App colour palette. */
object Theme {
    /**
     * Values are packed ARGB; the leading FF makes every colour fully opaque.
     */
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
