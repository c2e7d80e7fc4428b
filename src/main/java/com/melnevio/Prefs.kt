package com.melnevio

import com.melnevio.data.KeyValueStore
import com.melnevio.data.PrefsKeyValueStore

/**
 * App-wide preferences read at start: whether to check for updates, and the version the user put
 * off with "Later". Kept in the java.util.prefs node of this package via [PrefsKeyValueStore].
 */
object Prefs {
    private const val KEY_CHECK_UPDATES = "check_updates"
    private const val KEY_DISMISSED_VERSION = "dismissed_version"

    private val store: KeyValueStore = PrefsKeyValueStore(Prefs::class.java)

    /** On unless turned off. */
    fun getCheckUpdates(): Boolean = store.getBoolean(KEY_CHECK_UPDATES, true)

    /** The version whose update dialog the user dismissed, or null. */
    fun getDismissedVersion(): String? = store.get(KEY_DISMISSED_VERSION, null)

    fun setDismissedVersion(version: String) {
        store.put(KEY_DISMISSED_VERSION, version)
    }
}
