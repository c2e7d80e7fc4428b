package com.melnevio.presentation

import com.melnevio.data.MediaMerger
import com.melnevio.data.claimSessionForFinalize
import com.melnevio.data.pauseWatch
import com.melnevio.data.renameRecordedPart
import com.melnevio.data.resumeWatch
import com.melnevio.data.shouldFinalizeSession
import com.melnevio.data.watchTrimPlan
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val downloaders: Map<String, Downloader>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    private val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())

    private val mergers = ConcurrentHashMap<String, MediaMerger>()

    private val _mergeSelection = MutableStateFlow<List<String>>(emptyList())

    private val trimmingWatchIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun trimWatchRecordings() {
        // Trimming is skipped entirely while any merge is running, so no file a merger reads can
        // be removed underneath it.
        if (mergers.isNotEmpty()) return
        // Files picked for a pending merge are handed to the trim plan as busy; selections whose
        // download has no source file are dropped.
        val mergeBusy: Set<String> = _mergeSelection.value.mapNotNull { selId ->
            _downloads.value.firstOrNull { it.id == selId }?.let { mergeSourceFile(it)?.absolutePath }
        }.toSet()
        for (w in _watches.value) {
            val paths = watchTrimPlan(w, mergeBusy) { watchTrimPredicate(it) }
            // Parts whose file is already gone are passed along too, so the job can drop them from
            // the watch even when nothing needs deleting.
            val missing = w.recordedParts
                .map { it.path }
                .filterNot { File(it).exists() }
                .toSet()
            if (paths.isEmpty() && missing.isEmpty()) continue
            // Only one trim job per watch at a time; add returns false while an earlier job for
            // this id still holds the slot.
            if (!trimmingWatchIds.add(w.id)) continue
            scope.launch(ioDispatcher) { trimWatchChannel(paths, w, missing) }
        }
    }

    fun setWatchTrim(id: String, keepLastParts: Int?, mode: WatchTrimMode) {
        // Zero, negatives and null all mean no limit.
        val keep = keepLastParts?.takeIf { it >= 1 }
        _watches.update { list ->
            list.map { if (it.id == id) it.copy(keepLastParts = keep, mode = mode) else it }
        }
    }

    fun pauseWatch(id: String) {
        val channel = _watches.value.firstOrNull { it.id == id } ?: return
        // Read before the state changes, because after pausing the status is no longer RECORDING
        // and the link could not be trusted.
        val recordingDownloadId = channel.linkedDownloadId
            .takeIf { channel.status == WatchStatus.RECORDING }
        _watches.update { list -> list.map { if (it.id == id) pauseWatch(it) else it } }
        recordingDownloadId?.let { downloaders[it]?.cancel() }
    }

    fun resumeWatch(id: String) {
        _watches.update { list ->
            list.map {
                if (it.id == id &&
                    (it.status == WatchStatus.PAUSED || it.status == WatchStatus.GAVE_UP)
                ) resumeWatch(it) else it
            }
        }
    }

    fun removeWatch(id: String) {
        // Pausing first cancels an active recording, so no download keeps writing for a watch that
        // no longer exists.
        pauseWatch(id)
        _watches.update { list -> list.filter { it.id != id } }
    }

    private suspend fun finalizeIdleWatchSessions() {
        val ids = _watches.value
            .filter { shouldFinalizeSession(it) }
            .map { it.id }
        if (ids.isEmpty()) return

        for (id in ids) {
            var staleTs: String? = null
            // The claim runs inside update so the stale part is taken atomically; a retried update
            // overwrites staleTs with the latest result.
            _watches.update { list ->
                list.map { w ->
                    if (w.id != id) w
                    else {
                        val (next, ts) = claimSessionForFinalize(w)
                        staleTs = ts
                        next
                    }
                }
            }
            val ts = staleTs ?: continue

            // A null result leaves the part under its claimed name; the watch and its download
            // entries keep pointing at the original file.
            val mp4 = withContext(ioDispatcher) { toMp4(ts) } ?: continue

            _watches.update { list ->
                list.map { if (it.id == id) renameRecordedPart(it, ts, mp4) else it }
            }
            _downloads.update { list ->
                list.map { d ->
                    if (d.watchId == id && (d.state as? DownloadState.Completed)?.filePath == ts)
                        d.copy(state = DownloadState.Completed(mp4)) else d
                }
            }
        }
    }

}
