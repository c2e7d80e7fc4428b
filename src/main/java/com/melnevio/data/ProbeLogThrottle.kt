/*
 * Decides per probe result whether to print a line, tracking each URL's last status and per-status
 * counts within a time window that the caller's own clock value advances; record is synchronized
 * so the shared instance works across threads.
 */
package com.melnevio.data

/**
 * Throttles the live-availability probe's console output: a line is emitted
 * only when a URL's result CHANGES, and a periodic "probe summary" always is.
 */
class ProbeLogThrottle(private val summaryIntervalMs: Long = 10 * 60 * 1000L) {

    data class Decision(val logLine: Boolean, val summary: String?)

    private val lastStatus = HashMap<String, String>()
    private val counts = LinkedHashMap<String, Int>()
    private var skipped = 0
    private var window: Long? = null

    @Synchronized
    fun record(url: String, status: String, nowMs: Long): Decision {
        val w = window ?: nowMs.also { window = it }
        counts[status] = (counts[status] ?: 0) + 1
        // put returns the previous status, so a URL's first record (null) counts as changed.
        val changed = lastStatus.put(url, status) != status
        if (!changed) skipped++
        var summary: String? = null
        // With the window opened at 0 and the default 600000 ms, a call at 600000 emits a 600s
        // summary and opens the next window there; lastStatus is kept, so watched counts every URL
        // seen.
        if (nowMs - w >= summaryIntervalMs) {
            val total = counts.values.sum()
            val dur = (nowMs - w) / 1000
            summary = "probe summary ${dur}s: checks=$total " +
                counts.entries.joinToString(" ") { "${it.key}=${it.value}" } +
                " unchanged(not logged)=$skipped watched=${lastStatus.size}"
            counts.clear()
            skipped = 0
            window = nowMs
        }
        return Decision(changed, summary)
    }

    companion object {
        val shared = ProbeLogThrottle()
    }
}
