package com.brateza.timestableroadtrip.sync

/** Tiny key/value persistence for string values the sync layer keeps. */
interface TokenStore {
    /**
     * Null means nothing is stored under the key.
     */
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun remove(key: String)
}
