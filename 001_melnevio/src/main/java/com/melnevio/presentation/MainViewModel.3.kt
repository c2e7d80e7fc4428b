package com.melnevio.presentation

import com.melnevio.data.BrowserDetection
import com.melnevio.data.DownloadPersistence
import com.melnevio.data.KeyValueStore
import com.melnevio.data.PrefsKeyValueStore
import com.melnevio.data.SchedulePersistence
import com.melnevio.data.VideoMerger
import com.melnevio.data.WatchPersistence
import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.defaultDownloaderFactory
import com.melnevio.data.filterWatches
import com.melnevio.data.sortWatches
import com.melnevio.data.watchRowOf
import com.melnevio.diagnostics.ProblemReporter
import com.melnevio.diagnostics.ReportFailure
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseManager
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(
    val licenseManager: LicenseManager = LicenseManager(),
    /** What executes downloads; injectable. */
    private val downloaderFactory: DownloaderFactory = defaultDownloaderFactory,
    /** Durable key/value store for every persisted setting; injectable. */
    private val settings: KeyValueStore = PrefsKeyValueStore(MainViewModel::class.java),
    private val loadPersisted: () -> List<DownloadItem> = { DownloadPersistence.load() },
    private val savePersisted: (List<DownloadItem>) -> Unit = { DownloadPersistence.save(it) },
    private val loadSchedules: () -> List<ScheduledRecording> = { SchedulePersistence.load() },
    private val saveSchedules: (List<ScheduledRecording>) -> Unit = { SchedulePersistence.save(it) },
    /** Watched-channel list + its durable store. */
    private val loadWatches: () -> List<WatchedChannel> = { WatchPersistence.load() },
    private val saveWatches: (List<WatchedChannel>) -> Unit = { WatchPersistence.save(it) },
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    /** Event emission is opt-out. */
    telemetryEnabled: Boolean = true,
    /** Injectable event sink. */
    private val emitEvent: (name: String, props: Map<String, Any?>) -> Unit =
        { name, props -> Telemetry.track(name, props) },
    /** Builds the video merger; null when no ffmpeg is available. */
    private val mediaConverterFactory: () -> VideoMerger? = {
        YtDlpDownloader().ffmpegPathOrNull()?.let { VideoMerger(it) }
    },
    private val mediaIo: CoroutineDispatcher = Dispatchers.IO,
    /** Default no-op. */
    private val onQueueEmpty: () -> Unit = {},
    private val trimFile: (File, WatchTrimMode) -> Boolean =
        { _, _ -> true },
    private val reporter: ProblemReporter = ProblemReporter(appVersion = "3.0.18"),
) {
    // Public read-only views; the setters below change the private mutable flows they expose.
    val downloads: StateFlow<List<DownloadItem>>
    val schedules: StateFlow<List<ScheduledRecording>>
    private val _watches: MutableStateFlow<List<WatchedChannel>>
    val watches: StateFlow<List<WatchedChannel>>
    private val _watchSort: MutableStateFlow<WatchSort>
    val watchSort: StateFlow<WatchSort>
    private val _watchDefaultKeep: MutableStateFlow<Int?>
    val watchDefaultKeep: StateFlow<Int?>
    private val _watchDefaultTrimMode: MutableStateFlow<WatchTrimMode>
    val watchDefaultTrimMode: StateFlow<WatchTrimMode>
    private val _watchQuery: MutableStateFlow<String>
    val watchQuery: StateFlow<String>
    private val _visibleWatches: MutableStateFlow<List<WatchRow>>
    val visibleWatches: StateFlow<List<WatchRow>>
    val downloadDir: StateFlow<String>
    val autoRetryEnabled: StateFlow<Boolean>
    val maxRetries: StateFlow<Int>
    val clipboardMonitorEnabled: StateFlow<Boolean>
    val autoFillFilenameEnabled: StateFlow<Boolean>
    val organizeByDomain: StateFlow<Boolean>
    val organizeByChannel: StateFlow<Boolean>
    val autoQueryEnabled: StateFlow<Boolean>
    val language: StateFlow<Language>
    private val _preferredBrowser: MutableStateFlow<String>
    val preferredBrowser: StateFlow<String>
    private val _cookieNudgeDismissed: MutableStateFlow<Boolean>
    private val _cookieNudgeVisible: MutableStateFlow<Boolean>
    val cookieNudgeVisible: StateFlow<Boolean>

    // Report-sending states: Failed carries the ReportFailure reason, and Idle, Sending and Sent
    // carry no data.
    sealed class ProblemReportState {
        data object Idle : ProblemReportState()
        data object Sending : ProblemReportState()
        data object Sent : ProblemReportState()
        data class Failed(val reason: ReportFailure) : ProblemReportState()
    }

    val problemReportState: StateFlow<ProblemReportState>

    /** True when a license key is present. */
    val canSendProblemReport: Boolean
        get() = licenseManager.licenseState.value.licenseKey != null

    // ── watch sort / default-policy setters ──

    /** Sets the default KEEP count; null / out-of-range (1..50) clears it. */
    fun setWatchDefaultKeep(keep: Int?) {
        // Only 1..50 is kept; 0, negatives, 51 and null all collapse to null, so the flow and the
        // store never hold an out-of-range count.
        val valid = keep?.takeIf { it in 1..50 }
        _watchDefaultKeep.value = valid
        // A cleared count is persisted as the empty string rather than removing the key. A failing
        // store write is swallowed, so the in-memory value stays set even when persisting fails.
        runCatching { settings.put("watch_default_keep", valid?.toString() ?: "") }
    }

    /** Sets and persists the default trim mode. */
    fun setWatchDefaultTrimMode(mode: WatchTrimMode) {
        // The flow is updated before the write, so the UI reflects the choice even if persisting
        // throws.
        _watchDefaultTrimMode.value = mode
        // Stored by enum name, so renaming a WatchTrimMode constant changes what is persisted.
        runCatching { settings.put("watch_default_trim_mode", mode.name) }
    }

    /** Sets the active sort, persists it, and refreshes the visible list. */
    fun setWatchSort(sort: WatchSort) {
        // The sort flow must be set before recomputing, because recomputeVisibleWatches reads
        // _watchSort.value.
        _watchSort.value = sort
        runCatching { settings.put("watch_sort", sort.name) }
        // Recomputed after the write attempt, so a failed write still refreshes the visible list.
        recomputeVisibleWatches()
    }

    /** Sets the filter query and refreshes the visible list. */
    fun setWatchQuery(query: String) {
        // The query is held in memory only and is not written to settings.
        _watchQuery.value = query
        recomputeVisibleWatches()
    }

    /** Re-derives the sorted+filtered list from the raw state + current sort/query. */
    private fun recomputeVisibleWatches() {
        // Rows are rebuilt from the raw watch list on every call. Any change to _watches must call
        // this too, or visibleWatches goes stale.
        val rows = _watches.value.map { watchRowOf(it) }
        // Filtering runs before sorting, so only matching rows are sorted. An empty watch list
        // yields an empty visible list.
        _visibleWatches.value =
            sortWatches(filterWatches(rows, _watchQuery.value), _watchSort.value)
    }

    // ── cookie nudge ──────────────────────────────────────────────

    /**
     * The nudge shows when no usable cookie source is selected and it
     * has not been dismissed.
     */
    private fun computeCookieNudgeVisible(): Boolean =
        !_cookieNudgeDismissed.value && !BrowserDetection.isCookieUsable(_preferredBrowser.value)

    /** × dismissal, persisted. */
    fun dismissCookieNudge() {
        // The dismissed flag is set before recomputing, since computeCookieNudgeVisible reads it.
        // In the reverse order the nudge would stay visible.
        _cookieNudgeDismissed.value = true
        saveBoolSetting("cookie_nudge_dismissed", true)
        // Visibility is re-derived from both inputs rather than forced to false.
        _cookieNudgeVisible.value = computeCookieNudgeVisible()
    }

    companion object
}
