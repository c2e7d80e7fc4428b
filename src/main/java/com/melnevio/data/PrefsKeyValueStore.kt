/*
 * Stores string, long and boolean settings in the java.util.prefs user node for the package of
 * nodeClass, passing each call straight to Preferences, so classes from the same package share one
 * node; writes may stay cached until flush.
 */
package com.melnevio.data

import java.util.prefs.Preferences

/**
 * Обёртка [KeyValueStore] над пользовательским узлом [Preferences]
 * пакета класса nodeClass.
 */
class PrefsKeyValueStore(nodeClass: Class<*>) : KeyValueStore {

    private val prefs: Preferences = Preferences.userNodeForPackage(nodeClass)

    override fun get(key: String, defaultValue: String?): String? =
        prefs.get(key, defaultValue)

    override fun put(key: String, value: String) {
        prefs.put(key, value)
    }

    override fun getLong(key: String, defaultValue: Long): Long =
        prefs.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        prefs.putLong(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
    }

    override fun remove(key: String) {
        prefs.remove(key)
    }

    /**
     * Preferences.flush can throw BackingStoreException, which reaches the caller unchanged.
     */
    override fun flush() {
        prefs.flush()
    }
}
