package com.brateza.timestableroadtrip.ui

import androidx.compose.ui.unit.sp

/** App type scale: named font sizes by role. */
object Type {
    val largeTitle = 34.sp
    val title = 28.sp
    val title2 = 22.sp
    val title3 = 20.sp
    /**
     * Headline and body share 17.sp; they differ only by role.
     */
    val headline = 17.sp
    val body = 17.sp
    val callout = 16.sp
    val subheadline = 15.sp
    val footnote = 13.sp
    val caption = 12.sp
    val caption2 = 11.sp
}
