/*
 * Cycles a fixed emoji list; an unlisted avatar or the last one leads to the first.
 */
package com.brateza.timestableroadtrip.core

object Avatars {
    val all = listOf("🦖", "🦅", "🐙", "🦊", "🐉", "🦈", "🐯", "🚀", "🦄", "🐸", "🐼", "🦁", "🐵", "🐢", "🦉", "🐬")
    fun next(after: String): String = all[(all.indexOf(after) + 1) % all.size]
}
