package com.brateza.timestableroadtrip.sync

/**
 * Why a Google sign-in or request didn't go through. The message is shown to the player as is.
 */
sealed class GoogleSyncException(message: String?) : Exception(message) {
    /** The player backed out of the account chooser; nothing to show. */
    class Cancelled : GoogleSyncException(null)

    /** A short reason to show, with the HTTP status when a server answered. */
    class Failed(message: String, val status: Int? = null) : GoogleSyncException(message)
}
