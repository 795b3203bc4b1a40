package com.brateza.timestableroadtrip.core

import android.content.Context
import android.content.SharedPreferences

/**
 * A [KeyValueStore] backed by the app's SharedPreferences, so stored values survive a restart.
 */
class SharedPreferencesStore(context: Context) : KeyValueStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * As in [InMemoryKeyValueStore], a key holding the other type reads as null here and as the
     * default in getBoolean (SharedPreferences itself would throw).
     */
    override fun getString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (_: ClassCastException) {
        null
    }

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean = try {
        prefs.getBoolean(key, default)
    } catch (_: ClassCastException) {
        default
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        const val FILE = "store"
    }
}
