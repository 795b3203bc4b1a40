package com.brateza.timestableroadtrip.core

/**
 * A small synchronous key-value store for device-local preferences.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    /**
     * Implementations inherit this default; overrides cannot redeclare it.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun remove(key: String)
}
