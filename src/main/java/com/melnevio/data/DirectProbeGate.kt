package com.melnevio.data

/**
 * Paces the direct (non yt-dlp) live checks shared by every downloader: calls are spaced at
 * least [MIN_INTERVAL_MS] apart, and after [FAILURE_LIMIT] failures in a row the direct check is
 * paused for [PAUSE_MS], during which callers fall back to yt-dlp.
 */
class DirectProbeGate {
    private var nextSlotMs = 0L
    private var pausedUntilMs = 0L
    private var failures = 0

    /** Reserves the next slot: null while paused, else the milliseconds to wait before the call. */
    @Synchronized
    fun reserve(): Long? {
        val now = System.currentTimeMillis()
        if (now < pausedUntilMs) return null
        val slot = maxOf(now, nextSlotMs)
        nextSlotMs = slot + MIN_INTERVAL_MS
        return slot - now
    }

    /** Records the outcome of a direct call; true when this failure has just started a pause. */
    @Synchronized
    fun record(ok: Boolean): Boolean {
        if (ok) {
            failures = 0
            return false
        }
        failures++
        if (failures < FAILURE_LIMIT) return false
        failures = 0
        pausedUntilMs = System.currentTimeMillis() + PAUSE_MS
        return true
    }

    companion object {
        private const val MIN_INTERVAL_MS = 1_000L
        private const val FAILURE_LIMIT = 3
        private const val PAUSE_MS = 5 * 60 * 1000L

        /** The gate shared by every [YtDlpDownloader]. */
        val shared = DirectProbeGate()
    }
}
