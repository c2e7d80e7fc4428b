package com.melnevio.data

/**
 * Reads from [primary] and, for keys missing there, falls back to [fallback].
 * A value found only in the fallback is copied into primary on first read.
 * Writes go to primary only; removals apply to both stores.
 */
internal class FallbackKeyValueStore(
    private val primary: KeyValueStore,
    private val fallback: KeyValueStore
) : KeyValueStore {
    override fun get(key: String, defaultValue: String?): String? {
        if (hasInPrimary(key)) return primary.get(key, defaultValue)
        val fromFallback = fallback.get(key, null) ?: return defaultValue
        // Copying the fallback value into primary means later reads of this key never consult the
        // fallback again.
        primary.put(key, fromFallback)
        return fromFallback
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        if (hasInPrimary(key)) return primary.getLong(key, defaultValue)
        // Presence is tested with the string getter because the typed getter cannot tell a stored
        // value from the default.
        if (fallback.get(key, null) == null) return defaultValue
        val fromFallback = fallback.getLong(key, defaultValue)
        primary.putLong(key, fromFallback)
        return fromFallback
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        if (hasInPrimary(key)) return primary.getBoolean(key, defaultValue)
        if (fallback.get(key, null) == null) return defaultValue
        val fromFallback = fallback.getBoolean(key, defaultValue)
        primary.putBoolean(key, fromFallback)
        return fromFallback
    }

    override fun put(key: String, value: String) = primary.put(key, value)

    override fun putLong(key: String, value: Long) = primary.putLong(key, value)

    override fun putBoolean(key: String, value: Boolean) = primary.putBoolean(key, value)

    /**
     * Removing from both stores keeps the fallback from reappearing on the next read of a deleted
     * key.
     */
    override fun remove(key: String) {
        primary.remove(key)
        fallback.remove(key)
    }

    override fun flush() = primary.flush()

    /**
     * A key stored in primary but read back as null counts as absent here, so the fallback is
     * consulted.
     */
    private fun hasInPrimary(key: String): Boolean = primary.get(key, null) != null
}
