package com.melnevio.data

/**
 * A small string/long/boolean settings store: [PrefsKeyValueStore] over java.util.prefs,
 * [FallbackKeyValueStore] reading through to an older store.
 */
interface KeyValueStore {
    fun get(key: String, defaultValue: String? = null): String?
    fun put(key: String, value: String)
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun remove(key: String)
    fun flush()
}
