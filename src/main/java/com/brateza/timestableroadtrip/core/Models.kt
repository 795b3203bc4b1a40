package com.brateza.timestableroadtrip.core

/**
 * The canonical (smaller-factor-first) identity for a multiplication fact, e.g. "6x7". Both 6×7 and
 * 7×6 key to the same record.
 */
fun factKey(a: Int, b: Int): String = if (a <= b) "${a}x$b" else "${b}x$a"
