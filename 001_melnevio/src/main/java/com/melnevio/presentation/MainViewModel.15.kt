package com.melnevio.presentation

import com.melnevio.data.LinkedState
import com.melnevio.data.WatchAction
import com.melnevio.data.applyProbeResult
import com.melnevio.data.computeWatchActions
import com.melnevio.data.markRecordingEnded
import com.melnevio.data.markRecordingEndedLowDisk
import com.melnevio.data.pauseWatch
import com.melnevio.data.resumeLowDiskPausedWatches
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import com.melnevio.license.LicenseManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MainViewModel(
    private val licenseManager: LicenseManager,
    private val downloaderFactory: DownloaderFactory,
    private val scope: CoroutineScope,
    private val _downloads: MutableStateFlow<List<DownloadItem>>,
    private val _watches: MutableStateFlow<List<WatchedChannel>>,
    private val probingWatchIds: MutableSet<String>,
    private val watchProbeSemaphore: Semaphore,
    private val watchResumeProbeSemaphore: Semaphore,
    private val resumeRecheckWatchIds: MutableSet<String>,
    private val _downloadDir: MutableStateFlow<String>,
) {
    companion object

    // -------------------------------------------------------------------------
    // Watch fan-out probes
    // -------------------------------------------------------------------------

    /**
     * Runs one watch tick: resumes low-disk paused watches once space is
     * free, lets computeWatchActions decide what to probe / end / pause,
     * then applies each action.
     */
    private suspend fun tickWatches(nowMs: Long) {
        // Drop end-of-record recheck markers for watches no longer active
        // (deleted / manually paused) so the set can't grow without bound.
        resumeRecheckWatchIds.retainAll(
            _watches.value.filter { it.status == WatchStatus.WATCHING }
                .map { it.id }.toSet()
        )
        // A LOW_DISK pause is resumable once usable bytes clear the floor —
        // resume BEFORE deciding actions so a freed watch can probe this same
        // tick. Skipped when no watch is disk-paused.
        val hasDiskPaused = _watches.value.any {
            it.status == WatchStatus.PAUSED && it.pauseReason == WatchPauseReason.LOW_DISK
        }
        if (hasDiskPaused) {
            val usable = runCatching {
                File(_downloadDir.value).usableSpace
            }
                .getOrElse { 0L } // unreadable dir → 0 → 2-GB gate stays closed
            _watches.update {
                // 2_147_483_648 bytes is 2 GiB (2 × 1024³).
                resumeLowDiskPausedWatches(it, usable, 2_147_483_648L)
            }
        }
        val current = _watches.value
        // The watch list is read again here because the low-disk resume above may have changed
        // statuses.
        if (current.none {
                it.status == WatchStatus.WATCHING || it.status == WatchStatus.RECORDING
            }
        ) return // nothing active: tick is a no-op, not even a license read
        val licensed = licenseManager.licenseState.value.isPro()
        // Built once from a single downloads read, so every action this tick sees the same linked
        // states.
        val linked = current.associate { it.id to watchLinkedStateOf(it) }
        for (action in computeWatchActions(current, linked, nowMs)) {
            when (action) {
                is WatchAction.Probe -> {
                    // Unlicensed ticks still apply ending and pausing actions; only the probes are
                    // skipped.
                    if (licensed) launchWatchProbe(action.watchId)
                }
                is WatchAction.RecordingEnded -> {
                    // A clean end (enough disk) marks the watch for a resume
                    // recheck, so its next probe uses the resume semaphore.
                    // On low disk the watch is ended as low-disk instead.
                    val lowDisk = isLowDisk()
                    // An unlicensed watch gets no recheck marker, since its probe would never
                    // launch to consume it.
                    if (!lowDisk && licensed) {
                        resumeRecheckWatchIds.add(action.watchId)
                    }
                    _watches.update { list ->
                        list.map {
                            // Only a watch still RECORDING is ended; an id match alone could end a
                            // watch already paused or ended by an earlier update.
                            if (it.id != action.watchId || it.status != WatchStatus.RECORDING) {
                                return@map it
                            }
                            // A completed linked item supplies the saved file path.
                            val linkedState =
                                _downloads.value.firstOrNull { d -> d.id == it.linkedDownloadId }?.state
                            // Any non-Completed state, or a missing linked item, gives a null
                            // path.
                            val lastFilePath = (linkedState as? DownloadState.Completed)?.filePath
                            if (lowDisk) markRecordingEndedLowDisk(it, nowMs, lastFilePath)
                            else markRecordingEnded(it, nowMs, lastFilePath)
                        }
                    }
                }
                is WatchAction.Pause -> {
                    _watches.update { list ->
                        list.map { if (it.id == action.watchId) pauseWatch(it) else it }
                    }
                }
            }
        }
    }

    /**
     * Derives the LinkedState of [w] from its linked download, as read by
     * computeWatchActions.
     */
    private fun watchLinkedStateOf(w: WatchedChannel): LinkedState {
        val id = w.linkedDownloadId ?: return LinkedState.NONE
        // An id that no longer matches any download reads as GONE rather than NONE.
        val item = _downloads.value.firstOrNull { it.id == id }
            ?: return LinkedState.GONE
        return when (val s = item.state) {
            is DownloadState.Downloading ->
                if (s.isLive) LinkedState.RECORDING else LinkedState.ACTIVE
            is DownloadState.Completed ->
                LinkedState.COMPLETED
            is DownloadState.Error -> LinkedState.ERROR
            else -> LinkedState.ACTIVE
        }
    }

    private fun launchWatchProbe(watchId: String) {
        // The add result is the in-flight guard: a second Probe action for the same watch is
        // dropped until the finally below removes the id, even when the probe throws or the watch
        // is gone.
        if (!probingWatchIds.add(watchId)) return  // already in flight
        scope.launch {
            try {
                val url = _watches.value.firstOrNull { it.id == watchId }?.url
                    ?: return@launch
                // A post-recording recheck uses the resume semaphore;
                // everything else shares the regular probe semaphore.
                // The marker is consumed here.
                val pool = if (resumeRecheckWatchIds.remove(watchId)) {
                    watchResumeProbeSemaphore
                } else {
                    watchProbeSemaphore
                }
                val status = pool.withPermit {
                    downloaderFactory.create().probeLiveStatus(url, null)
                }
                val nowMs = System.currentTimeMillis()
                var shouldRecord = false
                _watches.update { list ->
                    list.map {
                        // The watch may have been deleted, paused or switched to recording while
                        // the probe ran, so a stale result is applied only to a watch still
                        // WATCHING.
                        if (it.id != watchId || it.status != WatchStatus.WATCHING) return@map it
                        val (next, record) = applyProbeResult(it, status, nowMs)
                        shouldRecord = record
                        next
                    }
                }
                // applyProbeResult can run more than once if update retries the lambda, so only
                // the flag is set inside it; starting the recording there could fire twice.
                if (shouldRecord) {  // AFTER update — never inside the lambda
                    startWatchRecording(watchId, url)
                }
            } finally {
                probingWatchIds.remove(watchId)
            }
        }
    }

}
