package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.ClipboardMonitor
import com.melnevio.data.DebugLog
import com.melnevio.data.DetectedContent
import com.melnevio.data.ExtensionServer
import com.melnevio.data.KeyValueStore
import com.melnevio.data.MediaMerger
import com.melnevio.data.findCompletedFileForRestore
import com.melnevio.data.liveChannelName
import com.melnevio.data.reconcileSchedulesOnLoad
import com.melnevio.data.reconcileWatchesOnLoad
import com.melnevio.data.resolveDownloadOutputDir
import com.melnevio.diagnostics.ProblemReporter
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseManager
import com.melnevio.license.LicenseStatus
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
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class MainViewModel(
    val licenseManager: LicenseManager,
    private val downloaderFactory: DownloaderFactory,
    private val settings: KeyValueStore,
    private val loadPersisted: () -> List<DownloadItem>,
    private val savePersisted: (List<DownloadItem>) -> Unit,
    private val loadSchedules: () -> List<ScheduledRecording>,
    private val saveSchedules: (List<ScheduledRecording>) -> Unit,
    private val loadWatches: () -> List<WatchedChannel>,
    private val saveWatches: (List<WatchedChannel>) -> Unit,
    private val scope: CoroutineScope,
    private val startBackgroundServices: Boolean,
    private val analytics: (String, Map<String, Any?>) -> Unit,
    private val createMerger: () -> MediaMerger,
    private val ioDispatcher: kotlinx.coroutines.CoroutineDispatcher,
    private val currentTimeMs: () -> Long,
    private val removeRecording: (File, WatchTrimMode) -> Boolean,
    private val problemReporter: ProblemReporter
) {
    /**
     * Plain maps, not synchronized; they should only be touched from one dispatcher.
     */
    private val downloaders = mutableMapOf<String, Downloader>()
    // Live handles to in-flight download coroutines, keyed by item id.
    private val downloadJobs = mutableMapOf<String, Job>()
    /**
     * Per-item ticker jobs for live downloads, keyed like downloadJobs.
     */
    private val liveTickers = mutableMapOf<String, Job>()
    private val clipboardMonitor: ClipboardMonitor = ClipboardMonitor()

    /**
     * Recently-seen extension requests, in insertion order. Synchronized since
     * requests may arrive from other threads.
     */
    private val recentExtensionRequests =
        Collections.synchronizedMap(linkedMapOf<String, Long>())
    private val extensionServer: ExtensionServer = ExtensionServer(
        onDownloadRequest = { url, pageUrl, suggestedFileName, useDefaultDownloadUrl ->
            val mediaUrl = if (useDefaultDownloadUrl) url else WebRequestUrls.isMediaRequestUrl(url)
            mediaUrl == true
                && !pageUrl.startsWith("chrome://", ignoreCase = true)
        },
        onCookiesRequest = { cookies -> setBrowserCookies(cookies) },
        appVersion = "3.0.18"
    )
    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    /** All known download items. */
    val downloads: StateFlow<List<DownloadItem>> = _downloads.asStateFlow()

    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    /** All scheduled recordings. */
    val schedules: StateFlow<List<ScheduledRecording>> = _schedules.asStateFlow()

    private val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
    /** All watched channels. */
    val watches: StateFlow<List<WatchedChannel>> = _watches.asStateFlow()
    /**
     * An unknown or missing stored name falls back to ADDED instead of throwing, because valueOf
     * failures are caught.
     */
    private val _watchSort = MutableStateFlow(
        runCatching { WatchSort.valueOf(settings.get("watch_sort", "ADDED") ?: "ADDED") }
            .getOrDefault(WatchSort.ADDED)
    )
    val watchSort: StateFlow<WatchSort> = _watchSort.asStateFlow()
    /**
     * Stored values that do not parse as an integer, or that fall outside 1..50, become null,
     * meaning no default keep count.
     */
    private val _watchDefaultKeep = MutableStateFlow(settings.get("watch_default_keep", null)?.toIntOrNull()?.takeIf { it in 1..50 })
    val watchDefaultKeep: StateFlow<Int?> = _watchDefaultKeep.asStateFlow()
    /**
     * Like the sort setting, an unrecognised stored trim mode falls back to TRASH.
     */
    private val _watchDefaultTrimMode = MutableStateFlow(
        runCatching { WatchTrimMode.valueOf(settings.get("watch_default_trim_mode", "TRASH") ?: "TRASH") }
            .getOrDefault(WatchTrimMode.TRASH)
    )
    val watchDefaultTrimMode: StateFlow<WatchTrimMode> = _watchDefaultTrimMode.asStateFlow()
    private val _watchQuery = MutableStateFlow("")
    val watchQuery: StateFlow<String> = _watchQuery.asStateFlow()
    private val _visibleWatches = MutableStateFlow<List<WatchRow>>(emptyList())
    val visibleWatches: StateFlow<List<WatchRow>> = _visibleWatches.asStateFlow()
    /**
     * Synchronized because probes run on background dispatchers; an id here marks a watch whose
     * probe is already in flight.
     */
    private val probingWatchIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * At most 8 watch probes run concurrently; resume probes have a separate, smaller limit of 4,
     * so they cannot starve each other.
     */
    private val watchProbeSemaphore = Semaphore(8)
    private val watchResumeProbeSemaphore = Semaphore(4)
    /**
     * Synchronized set of watch ids flagged for a recheck after resume.
     */
    private val resumeRecheckWatchIds = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Property initialisers run in declaration order before init, so the restore logic below can
     * read the download directory and organize flags.
     */
    private val _downloadDir = MutableStateFlow(loadDownloadDir())
    val downloadDir: StateFlow<String> = _downloadDir.asStateFlow()

    private val _autoRetryEnabled = MutableStateFlow(loadBoolSetting("auto_retry", true))
    /** Whether failed downloads are retried automatically. Persisted (default on). */
    val autoRetryEnabled: StateFlow<Boolean> = _autoRetryEnabled.asStateFlow()

    /**
     * Not loaded from settings; starts at 3 on every launch.
     */
    private val _maxRetries = MutableStateFlow(3)
    /** Maximum number of automatic retries per download. */
    val maxRetries: StateFlow<Int> = _maxRetries.asStateFlow()

    /**
     * Not persisted; defaults to enabled on each launch.
     */
    private val _clipboardMonitorEnabled = MutableStateFlow(true)
    val clipboardMonitorEnabled: StateFlow<Boolean> = _clipboardMonitorEnabled.asStateFlow()

    private val _autoFillFilenameEnabled = MutableStateFlow(true)
    val autoFillFilenameEnabled: StateFlow<Boolean> = _autoFillFilenameEnabled.asStateFlow()

    private val _organizeByDomain = MutableStateFlow(loadBoolSetting("organize_by_domain", false))
    /**
     * When true, downloads are written into a per-domain subdirectory under
     * [downloadDir] instead of the root. Persisted under key
     * `organize_by_domain`. Defaults to off.
     */
    val organizeByDomain: StateFlow<Boolean> = _organizeByDomain.asStateFlow()

    private val _organizeByChannel = MutableStateFlow(loadBoolSetting("organize_by_channel", true))
    /**
     * When true (default), live recordings are written into a per-channel
     * subdirectory. Persisted under `organize_by_channel`.
     */
    val organizeByChannel: StateFlow<Boolean> = _organizeByChannel.asStateFlow()

    /**
     * Not persisted; defaults to enabled on each launch.
     */
    private val _autoQueryEnabled = MutableStateFlow(true)
    val autoQueryEnabled: StateFlow<Boolean> = _autoQueryEnabled.asStateFlow()


    private val _language = MutableStateFlow(loadSavedLanguage())
    val language: StateFlow<Language> = _language.asStateFlow()

    private val _preferredBrowser = MutableStateFlow(loadPreferredBrowser())
    val preferredBrowser: StateFlow<String> = _preferredBrowser.asStateFlow()

    private val _cookieNudgeDismissed = MutableStateFlow(loadBoolSetting("cookie_nudge_dismissed", false))
    /**
     * Computed from the flows declared above, so it must stay after _cookieNudgeDismissed and
     * _preferredBrowser in declaration order, or it would read uninitialised state.
     */
    private val _cookieNudgeVisible = MutableStateFlow(computeCookieNudgeVisible())
    val cookieNudgeVisible: StateFlow<Boolean> = _cookieNudgeVisible.asStateFlow()

    private val _problemReportState = MutableStateFlow<ProblemReportState>(ProblemReportState.Idle)
    val problemReportState: StateFlow<ProblemReportState> = _problemReportState.asStateFlow()

    private val _detectedClipboardUrl = MutableSharedFlow<String>()
    val detectedClipboardUrl: SharedFlow<String> = _detectedClipboardUrl.asSharedFlow()

    private val _formatQueryResult = MutableStateFlow<String?>(null)
    val formatQueryResult: StateFlow<String?> = _formatQueryResult.asStateFlow()

    private val _selectedFormat = MutableStateFlow<String?>(null)
    val selectedFormat: StateFlow<String?> = _selectedFormat.asStateFlow()

    private val _extractionState = MutableStateFlow<ExtractionState>(ExtractionState.Idle)
    val extractionState: StateFlow<ExtractionState> = _extractionState.asStateFlow()

    /** Result of the last video query. */
    private val _videoQueryResult = MutableStateFlow<String?>(null)
    val videoQueryResult: StateFlow<String?> = _videoQueryResult.asStateFlow()

    /**
     * Concurrent map because merges can be registered and removed from different coroutines.
     */
    private val mergers: MutableMap<String, MediaMerger> = ConcurrentHashMap()

    private val _mergeSelectMode = MutableStateFlow(false)
    val mergeSelectMode: StateFlow<Boolean> = _mergeSelectMode.asStateFlow()

    private val _mergeSelection = MutableStateFlow<List<DownloadItem>>(emptyList())
    val mergeSelection: StateFlow<List<DownloadItem>> = _mergeSelection.asStateFlow()

    // Watch ids currently being trimmed.
    private val trimmingWatchIds = Collections.synchronizedSet(mutableSetOf<String>())

    init {
        // Restore persisted downloads. Items interrupted by a restart are marked
        // completed when their output file is found.
        _downloads.value = loadPersisted().map { item ->
            if (item.state is DownloadState.Error &&
                item.state.code == DownloadErrorCode.INTERRUPTED_RESTART
            ) {
                // Probe the root and the organize-by-domain subdir derived
                // from the item URL.
                val dirs = buildList {
                    // The root download directory is always probed first; the domain and channel
                    // variants are added only when they can be derived from the URL.
                    add(File(_downloadDir.value))
                    if (_organizeByDomain.value) {
                        extractDomain(item.url)?.let { add(File(_downloadDir.value, it)) }
                    }
                    // Live recordings: also probe the per-channel directories.
                    liveChannelName(item.url)?.let { channel ->
                        if (item.isLive) {
                            // Root-level download (no domain subdirectory)
                            add(File(resolveDownloadOutputDir(_downloadDir.value, null, channel)))
                            // Per-channel directory under the domain subdirectory
                            extractDomain(item.url)?.let { domain ->
                                add(File(resolveDownloadOutputDir(_downloadDir.value, domain, channel)))
                            }
                        }
                    }
                }
                // Several directories can be probed because the output location depends on
                // settings at the time of download; the lookup also receives the item's creation
                // time, so only a file matching this item should count as its completed output.
                val stek = findCompletedFileForRestore(item.fileName, dirs, item.createdAtEpochMs)
                if (stek != null) item.copy(state = DownloadState.Completed(stek))
                else item
            } else item
        }

        // Every new downloads list, including the restored one just assigned, is written back
        // through savePersisted, so persistence follows in-memory state.
        scope.launch {
            _downloads.collect { savePersisted(it) }
        }
        // Restore persisted scheduled recordings, reconciled against the current time.
        _schedules.value = reconcileSchedulesOnLoad(loadSchedules(), System.currentTimeMillis())
        scope.launch {
            _schedules.collect { saveSchedules(it) }
        }
        // Restore persisted watches.
        _watches.value = reconcileWatchesOnLoad(loadWatches())

        // When background services are off, no recovery, polling, clipboard monitoring or
        // extension server is started; the persistence collectors and the schedule ticker still
        // run.
        if (startBackgroundServices) {
            // Recover live recordings interrupted by a previous run.
            scope.launch {
                // Recovery scans the current download directory plus every previously known output
                // directory, deduplicated so no directory is scanned twice.
                val dirs = (listOf(_downloadDir.value) + loadKnownOutputDirs()).distinct()
                val recovered = downloaderFactory.create().recoverInterruptedLiveRecordings(dirs)
                if (recovered.isNotEmpty()) {
                    DebugLog.log("MainViewModel", "recovered ${recovered.size} interrupted live recording(s)")
                    AmplitudeService.track(
                        "live_recording_recovered",
                        mapOf("count" to recovered.size)
                    )
                }
            }
            // Background poll loop for watches.
            scope.launch(Dispatchers.IO) { runBackgroundPoll() }
        }

        // Persist watches on every change.
        scope.launch {
            _watches.collect { list -> saveWatches(list) }
        }

        // Start the schedule ticker.
        startScheduleTicker()

        scope.launch {
            // The value is read once at startup: a stored key triggers a full license check,
            // otherwise only the trial status is checked.
            val ls = licenseManager.licenseState.value
            if (ls.licenseKey != null) licenseManager.checkLicense() else licenseManager.checkTrialStatus()
        }
        scope.launch {
            // The license state is reduced to one boolean, so distinctUntilChanged plus filter
            // means the downloader is blocked once on each transition into a restricted state, not
            // on every state emission. Restricted covers revocation, a trial with zero days left,
            // or an active license that is offline, already warned, or within the grace period of
            // its period end.
            licenseManager.licenseState.map { state ->
                state.revokedAtMs != null ||
                    (state.status == LicenseStatus.Trial && state.trialDaysRemaining == 0) ||
                    state.status == LicenseStatus.Active && (
                        state.isOffline || state.hasWarned ||
                            (state.currentPeriodEnd != null && currentTimeMs() + com.melnevio.license.LicenseManager.GRACE_PERIOD_MS >= state.currentPeriodEnd)
                        )
            }.distinctUntilChanged().filter { it }.collect {
                // Creating a downloader and applying the block may touch the filesystem or
                // processes, so it runs on the IO dispatcher rather than the collector's context.
                withContext(Dispatchers.IO) {
                    downloaderFactory.create().blockLicense(isLicensed = licenseManager.isLicensed())
                }
            }
        }

        // Clipboard monitor: forwards detected URLs to the UI.
        scope.launch { clipboardMonitor.detectedContent.collect { content -> if (content is DetectedContent.DownloadableUrl) _detectedClipboardUrl.emit(content.url) } }

        // The monitor and server start only after the clipboard collector above is launched, so
        // detections made at startup are not missed.
        if (startBackgroundServices) { clipboardMonitor.startMonitoring(); extensionServer.start() }
    }

    /**
     * Empty until the first query runs.
     */
    private var lastQueryUrl = ""

    private val _downloadError = MutableSharedFlow<String>()
    val downloadError: SharedFlow<String> = _downloadError.asSharedFlow()

    private val _upgradeHook = MutableStateFlow<String?>(null)
    val upgradeHook: StateFlow<String?> = _upgradeHook.asStateFlow()

    /**
     * Plain sets; each id or trigger is recorded once so repeated events do not fire or count
     * again.
     */
    private val firedTriggers = mutableSetOf<String>()
    private val countedCompletions = mutableSetOf<String>()

    private val _ytDlpUpdateState = MutableStateFlow<YtDlpUpdateState>(YtDlpUpdateState.Idle)
    val ytDlpUpdateState: StateFlow<YtDlpUpdateState> = _ytDlpUpdateState.asStateFlow()

    /**
     * Synchronized set of ids that currently have a retry in progress, used to avoid starting a
     * second retry for the same download.
     */
    private val retryingIds = Collections.synchronizedSet(mutableSetOf<String>())
}
