package com.melnevio.data

/**
 * Paces the direct (non yt-dlp) live checks shared by every downloader: calls are spaced at
 * least [minIntervalMs] apart, and after [failureLimit] failures in a row the direct check is
 * paused for [pauseMs], during which callers fall back to yt-dlp.
 */
class DirectProbeGate(
    private val minIntervalMs: Long = 1_000L,
    private val failureLimit: Int = 3,
    private val pauseMs: Long = 5 * 60 * 1000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var nextSlotMs = 0L
    private var pausedUntilMs = 0L
    private var failures = 0

    /** Reserves the next slot: null while paused, else the milliseconds to wait before the call. */
    @Synchronized
    fun reserve(): Long? {
        val now = clock()
        if (now < pausedUntilMs) return null
        val slot = maxOf(now, nextSlotMs)
        nextSlotMs = slot + minIntervalMs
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
        if (failures < failureLimit) return false
        failures = 0
        pausedUntilMs = clock() + pauseMs
        return true
    }

    companion object {
        /** The gate shared by every [YtDlpDownloader]. */
        val shared = DirectProbeGate()
    }
}
