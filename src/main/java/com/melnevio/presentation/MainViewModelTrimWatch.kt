/*
 * Deletes the planned recorded parts of one watched channel, then logs and reports how many were
 * removed. It then replaces that channel's entry in `_watches` with the trim result. The `finally`
 * block clears the channel from `trimmingWatchIds` whether removal succeeds or throws.
 */
package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.data.applyWatchTrimResult
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchedChannel
import kotlinx.coroutines.flow.update
import java.io.File

// Removes the planned recordings of one watched channel and applies the trim
// result to the channel's stored state.
internal suspend fun MainViewModel.trimWatch(
    plan: List<RecordedPart>,
    w: WatchedChannel,
    missing: Set<String>,
) {
    try {
        // Only paths whose removeRecording returned true count as removed. For example, 3 of 5
        // planned parts are logged as "3/5".
        val removed = plan.filter { removeRecording(File(it.path), w.trimMode) }.map { it.path }.toSet()
        if (removed.isNotEmpty()) {
            DebugLog.log(
                "watch",
                "trim ${w.url}: ${w.trimMode} ${removed.size}/${plan.size} — $removed",
            )
            analytics(
                "watch_trimmed",
                mapOf("count" to removed.size, "mode" to w.trimMode.name.lowercase()),
            )
        }
        // The time is read once, outside `update`, so it stays the same if `update` reruns its
        // lambda.
        val now = System.currentTimeMillis()
        _watches.update { list ->
            list.map { cur ->
                if (cur.id != w.id) {
                    cur
                } else {
                    applyWatchTrimResult(cur, removed, missing, now)
                }
            }
        }
    } finally {
        trimmingWatchIds.remove(w.id)
    }
}
