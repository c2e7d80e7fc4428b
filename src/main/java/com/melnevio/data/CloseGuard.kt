package com.melnevio.data

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel

/**
 * Returns true if there's any active or pending work the user could lose by
 * quitting the app: a download that is preparing, downloading, converting or
 * merging, a channel that is being watched or recorded, or a pending or
 * running scheduled recording.
 */
fun hasWorkInProgress(
    downloads: List<DownloadItem>,
    watches: List<WatchedChannel>,
    schedules: List<ScheduledRecording>,
): Boolean {
    // Queued, paused, finished or failed downloads do not block quitting; only these four states
    // do.
    val activeDownload = downloads.any {
        it.state is DownloadState.Downloading ||
            it.state is DownloadState.Preparing ||
            it.state is DownloadState.Converting ||
            it.state is DownloadState.Merging
    }
    val activeWatch = watches.any {
        // Channels in any other status hold no work that quitting would lose.
        it.status == WatchStatus.WATCHING || it.status == WatchStatus.RECORDING
    }
    // Completed or cancelled schedules are ignored; empty lists make every check false.
    val activeSchedule = schedules.any {
        it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING
    }
    // Any one category with live work is enough to return true.
    return activeDownload || activeWatch || activeSchedule
}
