/*
 * Keeps strings and booleans in one shared untyped map, so each key holds a single value whatever
 * its type.
 */
package com.brateza.timestableroadtrip.core

/**
 * A [KeyValueStore] backed by a plain in-memory map.
 */
class InMemoryKeyValueStore(
    val map: MutableMap<String, Any> = HashMap(),
) : KeyValueStore {
    override fun getString(key: String): String? = map[key] as? String

    override fun putString(key: String, value: String) {
        map[key] = value
    }

    /**
     * A missing key or a non-Boolean value under this key, such as a stored string, yields
     * defaultValue.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = map[key] as? Boolean ?: defaultValue

    override fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    override fun remove(key: String) {
        map.remove(key)
    }
}
