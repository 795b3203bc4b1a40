/*
 * Sealed set of four sheet kinds; only EditPlayer carries a player id.
 */
package com.brateza.timestableroadtrip.ui

internal sealed class Sheet {
    object Settings : Sheet()
    object AddPlayer : Sheet()
    data class EditPlayer(val id: String) : Sheet()
    object License : Sheet()
}
