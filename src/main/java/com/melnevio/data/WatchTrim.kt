package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimRecord
import com.melnevio.domain.WatchedChannel
import java.net.URI
import java.util.Locale

/**
 * True when we can be confident the *broadcast itself* is over (not just that the
 * player exited) — the precondition for a trim. A GAVE_UP channel is definitively
 * ended; a WATCHING channel counts as ended when its session is already ended, or
 * when it has recorded parts and its last probe says OFFLINE on a host whose
 * offline probe is trusted.
 */
fun isBroadcastEndConfirmed(w: WatchedChannel): Boolean = when (w.status) {
    WatchStatus.GAVE_UP -> true
    // Parts are required so an OFFLINE probe on a channel that never recorded does not count as an
    // end.
    WatchStatus.WATCHING ->
        isSessionEnded(w) ||
        (w.partCount > 0 && w.lastProbe == LiveProbeStatus.OFFLINE && offlineProbeIsReliable(w.url))
    WatchStatus.RECORDING -> false   // still recording
    // PAUSED is never confirmed, even with recorded parts and an OFFLINE probe.
    WatchStatus.PAUSED -> false      // re-attach pending — gap just started, don't trim it away
}

/**
 * An OFFLINE live-probe is not trusted as a broadcast end for cam4.com and its
 * subdomains. Unparseable URLs or URLs without a host count as reliable.
 */
private fun offlineProbeIsReliable(url: String): Boolean {
    // A URL that throws on parsing, or parses with no host, returns true here, so its OFFLINE
    // probe still counts as an end.
    val host = runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull() ?: return true
    return host != "cam4.com" && !host.endsWith(".cam4.com")
}

/**
 * Which recordings an automatic, confirmed-end trim may delete — empty unless the
 * channel has a keepLastParts and the broadcast end is confirmed. Newest-first above
 * the keep count; parts currently in flight or whose file is already gone are
 * skipped. `exists` is injected so the rules stay plain JVM-testable.
 */
fun watchTrimPlan(
    w: WatchedChannel,
    busyPaths: Set<String>,
    exists: (String) -> Boolean
): List<RecordedPart> {
    val keep = w.keepLastParts ?: return emptyList()
    // Checked after keepLastParts so a channel without a keep count never needs its end confirmed.
    if (!isBroadcastEndConfirmed(w)) return emptyList()
    // Sorting newest-first before drop keeps the newest keep parts; a keep of 0 offers every part,
    // e.g. 5 parts with keep 2 yields the 3 oldest.
    return w.recordedParts
        .sortedByDescending { it.endedAtEpochMs }
        .drop(keep)
        .filter { it.path !in busyPaths && exists(it.path) }
}

/**
 * Records the trim on the channel: retention drops BOTH deleted paths and
 * vanished paths, and `lastTrim` captures this run alone (unchanged when nothing
 * was removed). Separated from file deletion so the retention rules stay testable.
 */
fun applyWatchTrimResult(
    w: WatchedChannel,
    removedPaths: Set<String>,
    missingPaths: Set<String>,
    nowMs: Long
): WatchedChannel = w.copy(
    recordedParts = w.recordedParts.filterNot { it.path in removedPaths || it.path in missingPaths },
    lastTrim = if (removedPaths.isEmpty()) w.lastTrim
               else WatchTrimRecord(removedPaths.size, nowMs, w.trimMode)
)
