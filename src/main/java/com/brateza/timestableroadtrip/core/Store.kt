/*
 * Saves and restores values as JSON text through whichever KeyValueStore is in backend at the time
 * of the call, so anything saved before init stays in the in-memory store and is not carried over.
 * Decode errors make load return the fallback, and encode errors make save write nothing, so
 * callers never see an exception from the JSON step.
 */
package com.brateza.timestableroadtrip.core

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Tiny JSON persistence over a swappable key-value backend. Starts in memory
 * until [init] switches it to SharedPreferences.
 */
object Store {
    /**
     * Marked volatile so that a backend swapped in by init on one thread is seen by calls made on
     * another.
     */
    @Volatile
    var backend: KeyValueStore = InMemoryKeyValueStore()

    fun init(context: Context) {
        backend = SharedPreferencesStore(context.applicationContext)
    }

    fun <T> load(key: String, fallback: T, serializer: KSerializer<T>): T {
        val raw = backend.getString(key) ?: return fallback
        return try {
            appJson.decodeFromString(serializer, raw)
        } catch (error: Exception) {
            fallback
        }
    }

    fun <T> save(key: String, value: T, serializer: KSerializer<T>) {
        val raw = try {
            appJson.encodeToString(serializer, value)
        } catch (error: Exception) {
            return
        }
        backend.putString(key, raw)
    }

    inline fun <reified T> load(key: String, fallback: T): T = load(key, fallback, serializer())

    inline fun <reified T> save(key: String, value: T) = save(key, value, serializer())

    fun bool(key: String): Boolean = backend.getBoolean(key, false)

    fun setBool(key: String, value: Boolean) {
        backend.putBoolean(key, value)
    }

    fun remove(key: String) {
        backend.remove(key)
    }
}
