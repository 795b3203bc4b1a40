/*
 * Holds TokenStore entries only in this instance's HashMap, not on disk.
 */
package com.brateza.timestableroadtrip.sync

class InMemoryTokenStore : TokenStore {
    /**
     * Public, so callers can read or change entries directly.
     */
    val map = HashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun set(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
}
