package com.melnevio.presentation

import com.melnevio.data.ClipboardMonitor
import com.melnevio.data.ExtensionServer
import com.melnevio.data.KeyValueStore
import com.melnevio.data.MediaMerger
import com.melnevio.diagnostics.ProblemReporter
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseManager
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore

/**
 * Holds the downloads, schedules, watched channels and settings as state flows, and takes
 * persistence, the clock and the IO dispatcher as parameters so tests can pass their own;
 * startBackgroundServices lets them skip background services.
 */
class MainViewModel(
    private val licenseManager: LicenseManager,
    private val downloaderFactory: DownloaderFactory,
    private val settings: KeyValueStore,
    private val loadPersisted: () -> List<DownloadItem>,
    private val savePersisted: (List<DownloadItem>) -> Unit,
    private val loadSchedules: () -> List<ScheduledRecording>,
    private val saveSchedules: (List<ScheduledRecording>) -> Unit,
    private val loadWatches: () -> List<WatchedChannel>,
    private val saveWatches: (List<WatchedChannel>) -> Unit,
    private val scope: CoroutineScope,
    private val startBackgroundServices: Boolean = true,
    private val analytics: (event: String, props: Map<String, Any>) -> Unit = { _, _ -> },
    private val createMerger: () -> MediaMerger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentTimeMs: () -> Long = { System.currentTimeMillis() },
    private val removeRecording: (file: File, mode: WatchTrimMode) -> Boolean,
    private val problemReporter: ProblemReporter,
    private val clipboardMonitor: ClipboardMonitor,
    private val extensionServer: com.melnevio.data.ExtensionServer,
) {
    // Plain maps, not thread-safe, so downloaders, download jobs and live tickers must only be
    // changed from one thread or under the caller's own synchronization.
    private val downloaders: MutableMap<String, Downloader> = mutableMapOf()
    private val downloadJobs: MutableMap<String, Job> = mutableMapOf()
    private val liveTickers: MutableMap<String, Job> = mutableMapOf()
    private var queryVideoJob: Job? = null

    // Synchronized because extension requests can arrive on threads other than the one that reads
    // or prunes this map.
    private val recentExtensionRequests = Collections.synchronizedMap(mutableMapOf<String, Long>())

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    private val downloads: StateFlow<List<DownloadItem>> = _downloads

    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    private val schedules: StateFlow<List<ScheduledRecording>> = _schedules

    private val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
    private val watches: StateFlow<List<WatchedChannel>> = _watches

    private val _watchSort = MutableStateFlow(WatchSort.NAME)
    private val watchSort: StateFlow<WatchSort> = _watchSort

    // Default number of recordings kept for a newly watched channel before older ones are trimmed.
    private val _watchDefaultKeep = MutableStateFlow(3)
    private val watchDefaultKeep: StateFlow<Int> = _watchDefaultKeep

    private val _watchDefaultTrimMode = MutableStateFlow(WatchTrimMode.DELETE)
    private val watchDefaultTrimMode: StateFlow<WatchTrimMode> = _watchDefaultTrimMode

    private val _watchQuery = MutableStateFlow("")
    private val watchQuery: StateFlow<String> = _watchQuery

    private val _visibleWatches = MutableStateFlow<List<WatchRow>>(emptyList())
    private val visibleWatches: StateFlow<List<WatchRow>> = _visibleWatches

    // Channels with a probe in flight.
    private val probingWatchIds = Collections.synchronizedSet(mutableSetOf<String>())
    // At most four watch probes run at the same time, so a long watch list does not start every
    // probe at once.
    private val watchProbeSemaphore = Semaphore(4)
    // Probes triggered on resume run one at a time, separately from the general probe limit.
    private val watchResumeProbeSemaphore = Semaphore(1)
    private val resumeRecheckWatchIds = Collections.synchronizedSet(mutableSetOf<String>())

    private val _downloadDir = MutableStateFlow("")
    private val downloadDir: StateFlow<String> = _downloadDir

    private val _autoRetryEnabled = MutableStateFlow(true)
    private val autoRetryEnabled: StateFlow<Boolean> = _autoRetryEnabled

    // Default retry limit that applies while automatic retry is enabled.
    private val _maxRetries = MutableStateFlow(3)
    private val maxRetries: StateFlow<Int> = _maxRetries

    private val _clipboardMonitorEnabled = MutableStateFlow(true)
    private val clipboardMonitorEnabled: StateFlow<Boolean> = _clipboardMonitorEnabled

    private val _autoFillFilenameEnabled = MutableStateFlow(true)
    private val autoFillFilenameEnabled: StateFlow<Boolean> = _autoFillFilenameEnabled

    private val _organizeByDomain = MutableStateFlow(false)
    private val organizeByDomain: StateFlow<Boolean> = _organizeByDomain

    private val _organizeByChannel = MutableStateFlow(false)
    private val organizeByChannel: StateFlow<Boolean> = _organizeByChannel

    private val _autoQueryEnabled = MutableStateFlow(true)
    private val autoQueryEnabled: StateFlow<Boolean> = _autoQueryEnabled

    private val _language = MutableStateFlow(Language.ENGLISH)
    private val language: StateFlow<Language> = _language

    private val _preferredBrowser = MutableStateFlow("")
    private val preferredBrowser: StateFlow<String> = _preferredBrowser

    // The cookie nudge is shown until a browser is picked or the nudge is dismissed.
    private val _cookieNudgeDismissed = MutableStateFlow(settings.get(AppearanceSettings.COOKIE_NUDGE_DISMISSED) == "true")
    // Derived from _preferredBrowser before any persisted browser could be loaded into it, so at
    // construction the nudge is visible exactly when it has not been dismissed.
    private val _cookieNudgeVisible = MutableStateFlow(_preferredBrowser.value.isBlank() && !_cookieNudgeDismissed.value)
    private val cookieNudgeVisible: StateFlow<Boolean> = _cookieNudgeVisible

    private val _problemReportState = MutableStateFlow<ProblemReportState>(ProblemReportState.Idle)
    private val problemReportState: StateFlow<ProblemReportState> = _problemReportState

    // With one extra buffer slot, tryEmit does not drop a detected URL while no collector is
    // active, though a second URL emitted before the first is collected is dropped.
    private val _detectedClipboardUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val detectedClipboardUrl: SharedFlow<String> = _detectedClipboardUrl

    private val _formatQueryResult = MutableStateFlow<FormatQueryResult>(FormatQueryResult.Idle)
    private val formatQueryResult: StateFlow<FormatQueryResult> = _formatQueryResult

    private val _selectedFormat = MutableStateFlow<com.melnevio.domain.VideoFormat>(com.melnevio.domain.VideoFormat.Best)
    private val selectedFormat: StateFlow<com.melnevio.domain.VideoFormat> = _selectedFormat

    private val _extractionState = MutableStateFlow<ExtractionState>(ExtractionState.Idle)
    private val extractionState: StateFlow<ExtractionState> = _extractionState

    private val _videoQueryResult = MutableStateFlow<VideoQueryResult>(VideoQueryResult.Idle)
    private val videoQueryResult: StateFlow<VideoQueryResult> = _videoQueryResult

    // Concurrent map because merges can be registered and removed from background work while other
    // code iterates it.
    private val mergers: ConcurrentHashMap<String, MediaMerger> = ConcurrentHashMap()

    private val _mergeSelectMode = MutableStateFlow(false)
    private val mergeSelectMode: StateFlow<Boolean> = _mergeSelectMode

    private val _mergeSelection = MutableStateFlow<List<String>>(emptyList())
    private val mergeSelection: StateFlow<List<String>> = _mergeSelection

    // Channels whose recordings are being trimmed, so two trims of the same channel do not
    // overlap.
    private val trimmingWatchIds = Collections.synchronizedSet(mutableSetOf<String>())

    private var lastQueryUrl: String = ""
    // The one-slot buffer lets an error be emitted without suspending even if the UI is not
    // collecting at that moment.
    private val _downloadError = kotlinx.coroutines.flow.MutableSharedFlow<DownloadError>(extraBufferCapacity = 1)
    val downloadError: kotlinx.coroutines.flow.SharedFlow<DownloadError> = _downloadError

    private val _upgradeHook = kotlinx.coroutines.flow.MutableStateFlow<UpgradeHookTrigger?>(null)
    val upgradeHook: kotlinx.coroutines.flow.StateFlow<UpgradeHookTrigger?> = _upgradeHook
    // Records which upgrade triggers have already fired, so each is raised at most once per
    // instance.
    private val firedTriggers = mutableSetOf<String>()
    // Only this class can change the count, and countedCompletions keeps the same download from
    // being counted twice.
    var sessionCompletedDownloads = 0; private set
    private val countedCompletions = mutableSetOf<String>()

    private val _ytDlpUpdateState = kotlinx.coroutines.flow.MutableStateFlow<YtDlpUpdateState>(YtDlpUpdateState.Idle)
    val ytDlpUpdateState: kotlinx.coroutines.flow.StateFlow<YtDlpUpdateState> = _ytDlpUpdateState

    // Ids of downloads being retried, so a second retry of the same id is not started while one is
    // running.
    private val retryingIds = Collections.synchronizedSet(mutableSetOf<String>())

    companion object {
        // Upper bound on the length of a live recording (6 hours).
        private const val MAX_LIVE_RECORDING_SECONDS = 6L * 60 * 60
        // Minimum free space required on the output drive (2 GiB).
        private const val MIN_FREE_DISK_BYTES = 2L * 1024 * 1024 * 1024
        // Caps the remembered output directories at thirty entries.
        private const val MAX_KNOWN_OUTPUT_DIRS = 30
        // Settings key under which the remembered output directories are stored.
        private const val KNOWN_OUTPUT_DIRS_KEY = "known_output_dirs"
    }
}
