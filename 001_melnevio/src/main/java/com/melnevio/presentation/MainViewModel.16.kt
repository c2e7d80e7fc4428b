package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.ClipboardMonitor
import com.melnevio.data.DebugLog
import com.melnevio.data.DownloadPersistence
import com.melnevio.data.ExtensionServer
import com.melnevio.data.SchedulePersistence
import com.melnevio.data.WatchPersistence
import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.isDuplicateExtensionRequest
import com.melnevio.data.isLiveHostLivePage
import com.melnevio.data.markRecordingStarted
import com.melnevio.data.pauseForLowDisk
import com.melnevio.data.preferPageUrlForLiveHost
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel
import java.io.File
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val savePersisted: (List<DownloadItem>) -> Unit = { DownloadPersistence.save(it) },
    private val saveSchedules: (List<ScheduledRecording>) -> Unit = { SchedulePersistence.save(it) },
    private val saveWatches: (List<WatchedChannel>) -> Unit = { WatchPersistence.save(it) },
    private val trackEvent: (String, Map<String, Any?>) -> Unit = { e, p -> AmplitudeService.track(e, p) },
    private val trimFile: (File, WatchTrimMode) -> Boolean = { file, mode ->
        when (mode) {
            WatchTrimMode.TRASH -> runCatching {
                // Any exception, or a platform without MOVE_TO_TRASH, gives false, and the file is
                // left in place.
                java.awt.Desktop.isDesktopSupported() &&
                    java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH) &&
                    java.awt.Desktop.getDesktop().moveToTrash(file)
            }.getOrDefault(false)
            WatchTrimMode.DELETE -> runCatching { file.delete() }.getOrDefault(false)
        }
    },
) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    private val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
    private val _downloadDir = MutableStateFlow(getDefaultDownloadDir())
    private val downloaders = mutableMapOf<String, Downloader>()
    private val downloadJobs = mutableMapOf<String, kotlinx.coroutines.Job>()
    private val clipboardMonitor = ClipboardMonitor(scope)

    private val recentExtensionRequests = Collections.synchronizedMap(mutableMapOf<String, Long>())
    private val extensionServer = ExtensionServer(
        onDownload@{ url, fileName, referer, isLive ->
            // For live hosts, prefer the page URL over the captured URL when one is available.
            val hostPage = preferPageUrlForLiveHost(url, referer)
            val effectiveUrl = hostPage ?: url
            val now = System.currentTimeMillis()
            val activeUrls = _downloads.value
                .filter { it.state is DownloadState.Preparing || it.state is DownloadState.Downloading }
                .map { it.url }
            // The check uses the URL after the page-URL swap, so a captured URL and its page URL
            // are treated as the same request.
            if (isDuplicateExtensionRequest(effectiveUrl, activeUrls, recentExtensionRequests[effectiveUrl], now)) {
                DebugLog.log("extension", "duplicate request suppressed: ${DebugLog.brief(effectiveUrl, 160)}")
                return@onDownload
            }
            // Recorded only after the duplicate check passes, so a suppressed request does not
            // reset the timestamp.
            recentExtensionRequests[effectiveUrl] = now
            // Requests moved to the page URL, or already on a live page, are treated as live.
            val effectiveIsLive = if (hostPage != null || isLiveHostLivePage(effectiveUrl)) true else isLive
            startDownload(effectiveUrl, fileName, referer, source = "extension", knownIsLive = effectiveIsLive)
        },
        { url -> addWatchFromExtension(url) },
    )

    private fun isLowDisk(): Boolean {
        // If the free space can't be read, it counts as unlimited, so a failed check never pauses
        // a watch.
        val free = runCatching { File(_downloadDir.value).usableSpace }.getOrNull() ?: Long.MAX_VALUE
        return free < MIN_FREE_DISK_BYTES
    }

    private suspend fun startWatchRecording(watchId: String, url: String) {
        if (isLowDisk()) {
            // Only a watch still in WATCHING is paused; a watch the user stopped keeps its status.
            _watches.update { list -> list.map { if (it.id == watchId && it.status == WatchStatus.WATCHING) it.pauseForLowDisk() else it } }
            return
        }
        var outcome = tryStartDownload(url, null, null, "watch", knownIsLive = true, isWatchRecording = true, watchId = watchId)
        val now = System.currentTimeMillis()
        var orphanedItemId: String? = null
        // The watch may have been stopped while tryStartDownload was suspended, so its status is
        // checked again inside the update rather than trusted from before the call.
        _watches.update { list -> list.map { ch ->
            when {
                ch.id != watchId -> ch
                ch.status != WatchStatus.WATCHING -> {
                    // The watch stopped while the download was starting; cancel the
                    // started download so it doesn't run untracked.
                    if (outcome is StartOutcome.Started) orphanedItemId = outcome.itemId
                    ch
                }
                outcome is StartOutcome.Started ->
                    ch.markRecordingStarted(outcome.itemId, now)
                else -> ch.copy(nextScanAt = now + ch.rescanIntervalMs)
            }
        } }
        // Cancelled outside the update lambda, because update can retry its function and must not
        // cause side effects more than once.
        orphanedItemId?.let { downloaders[it]?.cancel() }
        if (outcome is StartOutcome.Started) {
            // Read after markRecordingStarted has run, so it reflects the part count of this
            // recording.
            val partNum = _watches.value.find { it.id == watchId }?.partCount
            // An orphaned download keeps no part number, since it is being cancelled and is not
            // attached to the watch.
            if (orphanedItemId == null) {
                _downloads.update { list -> list.map { i ->
                    if (i.id != outcome.itemId) i else i.copy(partCount = partNum)
                } }
            }
            AmplitudeService.track("watch_recording_started", mapOf("part" to partNum))
        }
    }

    private fun extractDomain(url: String): String? = try { URI(url).host?.removePrefix("www.") } catch (e: Exception) { null }

    // Flush downloads and schedules synchronously on exit.
    // Then cancel jobs and download coroutines.
    fun dispose() {
        // These saves run before any cancel, so the state that gets written is the one from before
        // shutdown.
        savePersisted(_downloads.value)
        saveSchedules(_schedules.value)
        extensionServer.stop()
        clipboardMonitor.dispose()
        downloaders.values.forEach { it.cancel() }
        // Give live recordings a bounded chance to finalize before shutdown.
        val finalizeDeadline = System.currentTimeMillis() + 8000L
        // Each wait gets only what is left of one shared 8-second budget, so shutdown stalls about
        // 8 s at most however many recordings there are. Once the deadline passes, the rest are
        // called with 0.
        downloaders.values.forEach { (it as? YtDlpDownloader)?.awaitLiveFinalize((finalizeDeadline - System.currentTimeMillis()).coerceAtLeast(0L)) }
        downloadJobs.values.forEach { it.cancel() }
        scope.cancel()
    }

    private fun getDefaultDownloadDir(): String {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        return (if (os.contains("windows")) "$home\\Downloads" else "$home/Downloads").also { dir ->
            val folder = File(dir)
            // The folder is created here if it is missing, so downloads have somewhere to go. A
            // failed mkdirs is ignored.
            if (!folder.exists()) folder.mkdirs()
        }
    }

    companion object {
        /**
         * 2 GiB, which is 2 × 1024³ = 2,147,483,648 bytes.
         */
        private const val MIN_FREE_DISK_BYTES = 2L * 1024 * 1024 * 1024
    }
}
