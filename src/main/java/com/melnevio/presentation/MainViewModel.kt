package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.BrowserDetection
import com.melnevio.data.ClipboardMonitor
import com.melnevio.data.DebugLog
import com.melnevio.data.DownloadPersistence
import com.melnevio.data.ExtensionServer
import com.melnevio.data.KeyValueStore
import com.melnevio.data.LinkedState
import com.melnevio.data.LiveResolution
import com.melnevio.data.MediaMerger
import com.melnevio.data.PrefsKeyValueStore
import com.melnevio.data.ScheduleAction
import com.melnevio.data.SchedulePersistence
import com.melnevio.data.ScheduleValidationError
import com.melnevio.data.VideoMerger
import com.melnevio.data.WatchAction
import com.melnevio.data.WatchPersistence
import com.melnevio.data.WatchRequestResult
import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.YtDlpUpdater
import com.melnevio.data.applyProbeResult
import com.melnevio.data.applyWatchTrimResult
import com.melnevio.data.claimSessionForFinalize
import com.melnevio.data.computeDueActions
import com.melnevio.data.computeWatchActions
import com.melnevio.data.defaultDownloaderFactory
import com.melnevio.data.filterWatches
import com.melnevio.data.findCompletedFileForRestore
import com.melnevio.data.formatForDownload
import com.melnevio.data.isDirectMediaUrl
import com.melnevio.data.isDuplicateExtensionRequest
import com.melnevio.data.isLiveHostLivePage
import com.melnevio.data.liveChannelName
import com.melnevio.data.markRecordingEnded
import com.melnevio.data.markRecordingEndedLowDisk
import com.melnevio.data.markRecordingStarted
import com.melnevio.data.mergedFileName
import com.melnevio.data.nextScheduleCheckDelayMs
import com.melnevio.data.nextWatchTickDelayMs
import com.melnevio.data.parseWatchUrls
import com.melnevio.data.pauseForLowDisk
import com.melnevio.data.pauseWatch
import com.melnevio.data.planWatchBatch
import com.melnevio.data.preferPageUrlForLiveHost
import com.melnevio.data.reconcileSchedulesOnLoad
import com.melnevio.data.reconcileWatchesOnLoad
import com.melnevio.data.rememberOutputDir
import com.melnevio.data.renameRecordedPart
import com.melnevio.data.resolveDownloadOutputDir
import com.melnevio.data.resolveLiveSource
import com.melnevio.data.resumeLowDiskPausedWatches
import com.melnevio.data.resumeWatch
import com.melnevio.data.shouldFinalizeSession
import com.melnevio.data.sortWatches
import com.melnevio.data.toggleMergeSelection
import com.melnevio.data.validateSchedule
import com.melnevio.data.watchRowOf
import com.melnevio.data.watchTrimPlan
import com.melnevio.diagnostics.ProblemReporter
import com.melnevio.diagnostics.ReportFailure
import com.melnevio.diagnostics.ReportResult
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.domain.stopsRetryChain
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseManager
import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.version.VersionService
import java.io.File
import java.net.URI
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Holds the downloads, schedules, watched channels and settings as state flows, and takes
 * persistence, the clock and the IO dispatcher as parameters so tests can pass their own;
 * startBackgroundServices lets them skip background services.
 */
class MainViewModel(
    val licenseManager: LicenseManager = LicenseManager(),
    /** What executes downloads; injectable. */
    private val downloaderFactory: DownloaderFactory = defaultDownloaderFactory,
    /** Durable key/value store for every persisted setting; injectable. */
    private val settings: KeyValueStore = PrefsKeyValueStore(MainViewModel::class.java),
    private val loadPersisted: () -> List<DownloadItem> = { DownloadPersistence.load() },
    internal val savePersisted: (List<DownloadItem>) -> Unit = { DownloadPersistence.save(it) },
    private val loadSchedules: () -> List<ScheduledRecording> = { SchedulePersistence.load() },
    internal val saveSchedules: (List<ScheduledRecording>) -> Unit = { SchedulePersistence.save(it) },
    /** Watched-channel list + its durable store. */
    private val loadWatches: () -> List<WatchedChannel> = { WatchPersistence.load() },
    internal val saveWatches: (List<WatchedChannel>) -> Unit = { WatchPersistence.save(it) },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val startBackgroundServices: Boolean = true,
    internal val analytics: (event: String, props: Map<String, Any?>) -> Unit = { e, p -> AmplitudeService.track(e, p) },
    /** Builds the video merger; null when no ffmpeg is available. */
    private val createMerger: () -> MediaMerger? = {
        YtDlpDownloader().ffmpegPathOrNull()?.let { VideoMerger(it) }
    },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentTimeMs: () -> Long = CurrentTimeMillis,
    internal val removeRecording: (file: File, mode: WatchTrimMode) -> Boolean = { file, mode ->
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
    private val problemReporter: ProblemReporter = ProblemReporter(appVersion = VersionService.CURRENT_VERSION),
    private val clipboardMonitor: ClipboardMonitor = ClipboardMonitor(),
) {
    // Plain maps, not thread-safe, so downloaders, download jobs and live tickers must only be
    // changed from one thread or under the caller's own synchronization.
    /**
     * Plain maps, not synchronized; they should only be touched from one dispatcher.
     */
    private val downloaders = mutableMapOf<String, Downloader>()
    // Live handles to in-flight download coroutines, keyed by item id.
    // 다운로드 id별 실행 중인 Job
    internal val downloadJobs = mutableMapOf<String, Job>()
    /**
     * Per-item ticker jobs for live downloads, keyed like downloadJobs.
     */
    // 라이브 스트림 주기적 진행률 ticker: elapsed UI 매초 갱신용
    private val liveTickers = mutableMapOf<String, Job>()
    private var queryVideoJob: Job? = null

    // Synchronized because extension requests can arrive on threads other than the one that reads
    // or prunes this map.
    /**
     * Recently-seen extension requests, in insertion order. Synchronized since
     * requests may arrive from other threads.
     */
    private val recentExtensionRequests =
        Collections.synchronizedMap(linkedMapOf<String, Long>())
    private val extensionServer = ExtensionServer(
        onDownload@{ url, referer, fileName, isLive ->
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
            val effectiveIsLive = hostPage != null || isLiveHostLivePage(effectiveUrl) || isLive
            startDownload(effectiveUrl, fileName, referer, source = "extension", knownIsLive = effectiveIsLive)
        },
        onWatchRequest = { url -> addWatchFromExtension(url) },
        appVersion = VersionService.CURRENT_VERSION,
        // svd.extension.port moves the server off its usual port (tests take a free one).
        port = Integer.getInteger("svd.extension.port", 52525),
    )
    // Public read-only views; the setters below change the private mutable flows they expose.
    // ── Downloads ─────────────────────────────────────────────────────────────
    internal val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    /** All known download items. */
    val downloads: StateFlow<List<DownloadItem>> = _downloads.asStateFlow()

    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    /** All scheduled recordings. */
    val schedules: StateFlow<List<ScheduledRecording>> = _schedules.asStateFlow()

    internal val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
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
    // Default number of recordings kept for a newly watched channel before older ones are trimmed.
    // Default trim settings for watches added from the extension.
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
    // Channels with a probe in flight.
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

    // Settings
    internal val _autoRetryEnabled = MutableStateFlow(loadBoolSetting("auto_retry", true))
    /** Whether failed downloads are retried automatically. Persisted (default on). */
    val autoRetryEnabled: StateFlow<Boolean> = _autoRetryEnabled.asStateFlow()

    /**
     * Not loaded from settings; starts at 3 on every launch.
     */
    // Default retry limit that applies while automatic retry is enabled.
    private val _maxRetries = MutableStateFlow(3)
    /** Maximum number of automatic retries per download. */
    val maxRetries: StateFlow<Int> = _maxRetries.asStateFlow()

    /**
     * Not persisted; defaults to enabled on each launch.
     */
    internal val _clipboardMonitorEnabled = MutableStateFlow(true)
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

    /**
     * The browser is read at construction and defaults to chrome when the setting is missing or
     * unreadable.
     */
    private val _preferredBrowser = MutableStateFlow(loadPreferredBrowser())
    val preferredBrowser: StateFlow<String> = _preferredBrowser.asStateFlow()

    // The cookie nudge is shown until a browser is picked or the nudge is dismissed.
    private val _cookieNudgeDismissed = MutableStateFlow(loadBoolSetting("cookie_nudge_dismissed", false))
    /**
     * Computed from the flows declared above, so it must stay after _cookieNudgeDismissed and
     * _preferredBrowser in declaration order, or it would read uninitialised state.
     */
    private val _cookieNudgeVisible = MutableStateFlow(computeCookieNudgeVisible())
    val cookieNudgeVisible: StateFlow<Boolean> = _cookieNudgeVisible.asStateFlow()

    private val _problemReportState = MutableStateFlow<ProblemReportState>(ProblemReportState.Idle)
    val problemReportState: StateFlow<ProblemReportState> = _problemReportState.asStateFlow()

    // The one replayed slot keeps the last detected URL while no collector is active, until
    // consumeDetectedClipboardUrl takes it.
    internal val _detectedClipboardUrl = MutableSharedFlow<String>(replay = 1)
    val detectedClipboardUrl: SharedFlow<String> = _detectedClipboardUrl.asSharedFlow()

    /** Detected clipboard URLs, for the UI to sample. */
    val clipboardSampleFlow: SharedFlow<String> get() = detectedClipboardUrl

    /** Takes the last detected clipboard URL, or null when none is waiting. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun consumeDetectedClipboardUrl(): String? =
        _detectedClipboardUrl.replayCache.lastOrNull().also { _detectedClipboardUrl.resetReplayCache() }

    private val _formatQueryResult = MutableStateFlow<FormatQueryResult?>(null)
    val formatQueryResult: StateFlow<FormatQueryResult?> = _formatQueryResult.asStateFlow()

    private val _selectedFormat = MutableStateFlow<VideoFormat?>(null)
    val selectedFormat: StateFlow<VideoFormat?> = _selectedFormat.asStateFlow()

    private val _extractionState = MutableStateFlow<ExtractionState>(ExtractionState.Idle)
    val extractionState: StateFlow<ExtractionState> = _extractionState.asStateFlow()

    // Unified query state
    /** Result of the last video query. */
    private val _videoQueryResult = MutableStateFlow<VideoQueryResult?>(null)
    val videoQueryResult: StateFlow<VideoQueryResult?> = _videoQueryResult.asStateFlow()

    // Concurrent map because merges can be registered and removed from background work while other
    // code iterates it.
    /**
     * Concurrent map because merges can be registered and removed from different coroutines.
     */
    internal val mergers = ConcurrentHashMap<String, MediaMerger>()

    // Whether merge selection mode is on.
    private val _mergeSelectMode = MutableStateFlow(false)
    val mergeSelectMode: StateFlow<Boolean> = _mergeSelectMode.asStateFlow()

    // IDs of download items chosen for merging.
    private val _mergeSelection = MutableStateFlow<List<String>>(emptyList())
    val mergeSelection: StateFlow<List<String>> = _mergeSelection.asStateFlow()

    // Watch ids currently being trimmed.
    // Channels whose recordings are being trimmed, so two trims of the same channel do not
    // overlap.
    internal val trimmingWatchIds = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Empty until the first query runs.
     */
    private var lastQueryUrl = ""

    // The one-slot buffer lets an error be emitted without suspending even if the UI is not
    // collecting at that moment.
    /**
     * There is no replay, so errors emitted while nobody collects are not seen by later
     * collectors.
     */
    internal val _downloadError = MutableSharedFlow<DownloadError>(extraBufferCapacity = 1)
    val downloadError: SharedFlow<DownloadError> = _downloadError.asSharedFlow()

    private val _upgradeHook = MutableStateFlow<UpgradeHookTrigger?>(null)
    val upgradeHook: StateFlow<UpgradeHookTrigger?> = _upgradeHook.asStateFlow()

    // Records which upgrade triggers have already fired, so each is raised at most once per
    // instance.
    /**
     * Plain sets; each id or trigger is recorded once so repeated events do not fire or count
     * again.
     */
    private val firedTriggers = mutableSetOf<String>()
    internal val countedCompletions = mutableSetOf<String>()

    private val _ytDlpUpdateState = MutableStateFlow<YtDlpUpdateState>(YtDlpUpdateState.Idle)
    val ytDlpUpdateState: StateFlow<YtDlpUpdateState> = _ytDlpUpdateState.asStateFlow()

    // Ids of downloads being retried, so a second retry of the same id is not started while one is
    // running.
    /**
     * Synchronized set of ids that currently have a retry in progress, used to avoid starting a
     * second retry for the same download.
     */
    // 재시도 진행 중인 id (중복 재시도 방지)
    private val retryingIds = Collections.synchronizedSet(mutableSetOf<String>())

    // Only this class and its download collector can change the count, and countedCompletions
    // keeps the same download from being counted twice.
    var sessionCompletedDownloads = 0; internal set

    // Report-sending states: Failed carries the ReportFailure reason, and Idle, Sending and Sent
    // carry no data.
    sealed class ProblemReportState {
        data object Idle : ProblemReportState()
        data object Sending : ProblemReportState()
        data object Sent : ProblemReportState()
        data class Failed(val reason: ReportFailure) : ProblemReportState()
    }

    sealed class ExtractionState {
        data object Idle : ExtractionState()
        data object Extracting : ExtractionState()
        data class Success(val m3u8Url: String, val referer: String, val title: String?) : ExtractionState()
        data class Error(val message: String) : ExtractionState()
    }

    sealed class DownloadError {
        data object TrialExpired : DownloadError()
        data object DailyLimitReached : DownloadError()
        data class ConcurrentLimitReached(val max: Int) : DownloadError()
        data class NetworkError(val message: String) : DownloadError()
        data class YtDlpUpdateNeeded(val errorMessage: String, val url: String, val fileName: String?, val referer: String?) : DownloadError()
    }

    // ── Upgrade Hook ──────────────────────────────────────────────────────

    sealed class UpgradeHookTrigger(val key: String) {
        data object FirstDownloadComplete : UpgradeHookTrigger("first_download_complete")
        data object DailyLimit : UpgradeHookTrigger("daily_limit")
        data class ConcurrentLimit(val maxConcurrent: Int) : UpgradeHookTrigger("concurrent_limit")
        data class ExpiryD1(val daysRemaining: Int) : UpgradeHookTrigger("expiry_d1")
    }

    /**
     * Every non-Idle state set in updateYtDlpAndRetry is reset to Idle after a fixed delay.
     */
    sealed class YtDlpUpdateState {
        data object Idle : YtDlpUpdateState()
        data class Downloading(val progress: Float) : YtDlpUpdateState()
        data class Success(val oldVersion: String?, val newVersion: String?) : YtDlpUpdateState()
        data class Failed(val error: String) : YtDlpUpdateState()
    }

    sealed class StartOutcome {
        data class Started(
            val itemId: String,
            val trialRecorded: Boolean = false
        ) : StartOutcome()

        data class Blocked(
            val retryable: Boolean,
            val reason: String,
            val trialRecorded: Boolean = false
        ) : StartOutcome()
    }

    private sealed class TrialGateResult {
        data class Passed(val trialRecorded: Boolean) : TrialGateResult()
        data class Denied(val blocked: StartOutcome.Blocked) : TrialGateResult()
    }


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
                val restoredPath = findCompletedFileForRestore(item.fileName, dirs, item.createdAtEpochMs)
                if (restoredPath != null) item.copy(state = DownloadState.Completed(restoredPath))
                else item
            } else item
        }

        // Every new downloads list, including the restored one just assigned, is written back
        // through savePersisted, so persistence follows in-memory state.
        scope.launch {
            _downloads.collect(PersistDownloadsCollector(this@MainViewModel))
        }
        // Restore persisted scheduled recordings, reconciled against the current time.
        _schedules.value = reconcileSchedulesOnLoad(loadSchedules(), System.currentTimeMillis())
        scope.launch {
            _schedules.collect(SchedulesCollector(this@MainViewModel))
        }
        // Restore persisted watches.
        _watches.value = reconcileWatchesOnLoad(loadWatches())

        // When background services are off, no recovery, clipboard monitoring or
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
                    DebugLog.log(TAG, "recovered ${recovered.size} interrupted live recording(s)")
                    AmplitudeService.track(
                        "live_recording_recovered",
                        mapOf("count" to recovered.size)
                    )
                }
            }
        }

        // Persist watches on every change.
        scope.launch {
            _watches.collect(WatchesCollector(this@MainViewModel))
        }

        // Start the schedule ticker.
        startScheduleTicker()

        scope.launch {
            // The value is read once at startup: a stored key triggers a full license check,
            // otherwise only the trial status is checked.
            val ls = licenseManager.licenseState.value
            if (ls.licenseKey != null) licenseManager.checkLicense() else licenseManager.checkTrialStatus()
        }
        // One day before the trial ends, the upgrade hook is raised.
        scope.launch {
            TrueOnlyFlow(TrialDayOneFlow(licenseManager.licenseState)).collect(UpgradeHookCollector(this@MainViewModel))
        }

        // Clipboard monitor: forwards detected URLs to the UI.
        scope.launch { clipboardMonitor.detectedContent.collect(ClipboardCollector(this@MainViewModel)) }

        // The monitor and server start only after the clipboard collector above is launched, so
        // detections made at startup are not missed.
        if (startBackgroundServices) { clipboardMonitor.startMonitoring(); extensionServer.start() }
    }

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
    internal fun recomputeVisibleWatches() {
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

    fun installedBrowsers(): List<String> = BrowserDetection.installedBrowsers()

    fun isLicenseValid(): Boolean {
        return licenseManager.licenseState.value.status == LicenseStatus.VALID
    }

    fun canDownload(): Boolean {
        return licenseManager.licenseState.value.canDownload
    }

    fun getLicenseState(): LicenseState {
        return licenseManager.licenseState.value
    }

    /**
     * Sends a problem report in the background. A call while one is in flight is ignored;
     * without a license key the state becomes Failed(NO_LICENSE).
     */
    fun sendProblemReport(note: String) {
        // Guards against double sends; the Sending state is set synchronously below, before the
        // coroutine starts.
        if (_problemReportState.value == ProblemReportState.Sending) return
        val key = licenseManager.licenseState.value.licenseKey
        if (key == null) {
            _problemReportState.value = ProblemReportState.Failed(ReportFailure.NO_LICENSE)
            return
        }
        _problemReportState.value = ProblemReportState.Sending
        scope.launch {
            // Catch anything here so the state can never get stuck on Sending.
            val result = try {
                problemReporter.send(key, licenseManager.deviceId, note)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.log("report", "problem report crashed: ${e.javaClass.simpleName}: ${e.message}")
                // A thrown exception is turned into the same Failed shape the reporter returns,
                // with -1 in the numeric field.
                ReportResult.Failed(ReportFailure.FAILED, -1)
            }
            _problemReportState.value = when (result) {
                is ReportResult.Sent -> ProblemReportState.Sent
                is ReportResult.Failed -> ProblemReportState.Failed(result.reason)
            }
        }
    }

    /** Returns the report state to Idle unless a report is being sent. */
    fun resetProblemReport() {
        // Resetting during a send is ignored, so the in-flight result still lands on a state the
        // UI is watching.
        if (_problemReportState.value != ProblemReportState.Sending) {
            _problemReportState.value = ProblemReportState.Idle
        }
    }

    fun setClipboardMonitorEnabled(enabled: Boolean) {
        _clipboardMonitorEnabled.value = enabled
        // The state flow still changes even when background services are off, so the UI toggle
        // reflects the choice.
        if (!startBackgroundServices) {
            // Without background services the toggle only updates the in-memory state.
        } else if (enabled) clipboardMonitor.startMonitoring()
        else clipboardMonitor.stopMonitoring()
    }

    fun setAutoFillFilenameEnabled(enabled: Boolean) {
        // Only the in-memory flow changes here; unlike language and organize-by-domain, nothing is
        // saved.
        _autoFillFilenameEnabled.value = enabled
    }

    fun setLanguage(language: Language) {
        _language.value = language
        saveLanguage(language)
    }

    fun setOrganizeByDomain(enabled: Boolean) {
        _organizeByDomain.value = enabled
        // Saved under the literal key the initial value is read from.
        saveBoolSetting("organize_by_domain", enabled)
    }

    // ── Merging downloaded files ────────────────────────────────────────────────

    /** Enters or exits merge selection mode. Exiting clears any ticked items. */
    fun setMergeSelectMode(enabled: Boolean) {
        // Entering select mode keeps any existing selection; only exiting clears it.
        _mergeSelectMode.value = enabled
        if (!enabled) _mergeSelection.value = emptyList()
    }

    /** The merge-able source file for a download item, or null if it can't be merged yet. */
    private fun mergeSourceFile(item: DownloadItem): File? {
        // Returns null for any state other than Completed, a missing path, or a path that is not a
        // regular file, such as a directory or a deleted file.
        val done = item.state as? DownloadState.Completed ?: return null
        val path = done.filePath ?: return null
        val file = File(path)
        return if (file.isFile) file else null
    }

    /** Toggles a completed download in or out of the merge selection. */
    fun toggleMergeSelection(id: String) {
        val item = _downloads.value.find { it.id == id } ?: return
        // Only completed, file-backed items can be merged; already-selected ones can always be deselected.
        if (id !in _mergeSelection.value && mergeSourceFile(item) == null) return
        _mergeSelection.update { toggleMergeSelection(it, id) }
    }

    /**
     * Merges the ticked downloads into one output file, shown as a new download row.
     * No-op for fewer than 2 sources or when no merger is available.
     */
    fun mergeSelected() {
        // Sources follow selection order and skip ids whose item was removed or whose file is no
        // longer a completed, existing file, so the count can drop below the selection size.
        val sources = _mergeSelection.value.mapNotNull { id ->
            _downloads.value.find { it.id == id }?.let { mergeSourceFile(it) }
        }
        // Checked after filtering, since ticked items may have lost their file since being
        // selected.
        if (sources.size < 2) return
        val merger = createMerger() ?: return
        // The merged output goes next to the first selected source, named from that file's name.
        val dir = sources.first().parentFile
        val merged = DownloadItem(
            UUID.randomUUID().toString(),
            dir.absolutePath,
            mergedFileName(sources.first().name),
            null,
            state = DownloadState.Preparing,
            source = "merge",
            createdAtEpochMs = System.currentTimeMillis(),
        )
        // The row is added before the merge job starts, so the list shows it in the Preparing
        // state from the first moment.
        _downloads.update { it + merged }
        // Leaving select mode also clears the selection, which is safe here because the sources
        // were already resolved to files above.
        setMergeSelectMode(false)
        mergers[merged.id] = merger
        AmplitudeService.track("merge_started", mapOf("count" to sources.size))
        // The job is stored under the merged row's id, so cancelling or tracking that row uses the
        // same key as the merger entry.
        val job = scope.launch { runMerge(merger, sources, dir, merged) }
        downloadJobs[merged.id] = job
    }

    fun setOrganizeByChannel(enabled: Boolean) {
        _organizeByChannel.value = enabled
        saveBoolSetting("organize_by_channel", enabled)
    }

    /** Known output directories, stored one per line in settings. */
    private fun loadKnownOutputDirs(): List<String> =
        runCatching {
            // Entries are separated by newlines and blank lines are dropped. An unreadable setting
            // yields an empty list rather than an error.
            settings.get(KNOWN_OUTPUT_DIRS_KEY, "")
                .orEmpty()
                .lines()
                .filter { it.isNotBlank() }
        }.getOrElse { emptyList() }

    /**
     * Adds the destination dir to the known output dirs and persists the
     * list only if it changed. A settings write failure is ignored.
     */
    private fun rememberUsedOutputDir(dir: String) {
        val known = loadKnownOutputDirs()
        val updated = rememberOutputDir(known, dir, MAX_KNOWN_OUTPUT_DIRS)
        // The list is written only when rememberOutputDir actually changed it, which avoids a
        // settings write on every download.
        if (updated == known) return
        runCatching { settings.put(KNOWN_OUTPUT_DIRS_KEY, updated.joinToString("\n")) }
    }

    fun setAutoQueryEnabled(enabled: Boolean) {
        _autoQueryEnabled.value = enabled
    }

    private fun loadPreferredBrowser(): String =
        try {
            settings.get("preferred_browser", "chrome") ?: "chrome"
        } catch (e: Exception) {
            "chrome"
        }

    private fun loadSavedLanguage(): Language =
        try {
            val code = settings.get("language", null)
            // If no language has been saved yet, the system locale decides the language.
            if (code != null) Language.fromCode(code) else Language.fromSystemLocale()
        } catch (e: Exception) {
            Language.fromSystemLocale()
        }

    private fun saveLanguage(language: Language) {
        try {
            settings.put("language", language.code)
            // Each setter flushes right after its put so the value survives a restart. Any failure
            // is silently dropped, and the in-memory value keeps the change.
            settings.flush()
        } catch (e: Exception) {
        }
    }

    private fun savePreferredBrowser(browser: String) {
        try {
            settings.put("preferred_browser", browser)
            settings.flush()
        } catch (e: Exception) {
        }
    }

    private fun loadDownloadDir(): String =
        try {
            // The default directory serves both as the store's default and as the fallback when
            // the store returns null.
            settings.get("download_dir", getDefaultDownloadDir()) ?: getDefaultDownloadDir()
        } catch (e: Exception) {
            getDefaultDownloadDir()
        }

    private fun saveDownloadDir(path: String) {
        try {
            settings.put("download_dir", path)
            settings.flush()
        } catch (e: Exception) {
        }
    }

    private fun loadBoolSetting(key: String, default: Boolean): Boolean =
        try {
            settings.getBoolean(key, default)
        } catch (e: Exception) {
            default
        }

    private fun saveBoolSetting(key: String, value: Boolean) {
        try {
            settings.putBoolean(key, value)
            settings.flush()
        } catch (e: Exception) {
        }
    }


    // Thumbnail of the current query result, if that result belongs to the given URL
    private fun thumbnailForUrl(url: String): String? {
        val result = _videoQueryResult.value
        // Only use the thumbnail if the query result was made for this URL.
        return when (result) {
            is VideoQueryResult.Formats ->
                result.thumbnailUrl?.takeIf { result.queriedUrl == null || result.queriedUrl == url }
            is VideoQueryResult.Extracted ->
                result.thumbnailUrl?.takeIf { result.m3u8Url == url }
            else -> null
        }
    }

    /**
     * Retries the last query with Chrome cookies.
     * Also saves Chrome as the preferred browser for future downloads.
     */
    fun retryWithChrome() {
        if (lastQueryUrl.isBlank()) return
        // The retry saves Chrome as the preferred browser and also passes useChrome. That way the
        // query uses Chrome regardless of what the stored value is read as.
        setPreferredBrowser("chrome")
        queryVideo(lastQueryUrl, useChrome = true)
    }

    /**
     * Sets the user's preferred browser for cookie extraction.
     * Saves to settings so it persists across app restarts.
     */
    fun setPreferredBrowser(browser: String) {
        _preferredBrowser.value = browser
        savePreferredBrowser(browser)
        // Re-derive the cookie nudge visibility for the new browser.
        _cookieNudgeVisible.value = computeCookieNudgeVisible()
    }

    /**
     * Queries the formats of the URL. Clears previous results first.
     */
    fun queryFormats(url: String) {
        if (url.isBlank()) {
            return
        }

        _formatQueryResult.value = FormatQueryResult.Loading
        // The selection is cleared before the launch, so a format from the previous URL is not
        // shown while loading.
        _selectedFormat.value = null

        scope.launch {
            val downloader = downloaderFactory.create()
            val result = downloader.queryFormats(url)
            _formatQueryResult.value = result
            // Auto-select the first format on success
            if (result is FormatQueryResult.Success && result.formats.isNotEmpty()) {
                _selectedFormat.value = result.formats.first()
            }
        }
    }

    /**
     * Checks if a URL is a direct streaming URL (m3u8/mpd).
     * These skip the format query.
     */
    fun isStreamingUrl(url: String): Boolean = YtDlpDownloader.isStreamingUrl(url)

    /**
     * Clears the format query state (e.g., when URL is cleared or changed).
     */
    fun clearFormatQuery() {
        _formatQueryResult.value = null
        _selectedFormat.value = null
    }

    /**
     * Queries the formats of the page URL and falls back to M3U8 extraction
     * when no formats are found.
     *
     * @param url The page URL
     * @param useChrome If true, uses Chrome cookies instead of the preferred browser
     */
    fun queryVideo(url: String, useChrome: Boolean = false) {
        if (url.isBlank()) return

        // Every non-blank query is tracked, including direct streams and Chrome retries.
        AmplitudeService.track(
            "video_query",
            mapOf(
                "site" to extractDomain(url)
            )
        )

        // The URL is recorded before the streaming check, so retryWithChrome also replays direct
        // stream URLs.
        lastQueryUrl = url

        // Direct streaming URLs skip the query
        if (YtDlpDownloader.isStreamingUrl(url)) {
            // A direct stream sets its state right away and starts no coroutine.
            _videoQueryResult.value = VideoQueryResult.DirectStream
            _selectedFormat.value = null
            return
        }

        // Only one format query runs at a time. The previous job is cancelled before a new one
        // starts, so results from an older URL stop arriving.
        queryVideoJob?.cancel()
        _selectedFormat.value = null

        queryVideoJob = scope.launch {
            _videoQueryResult.value = VideoQueryResult.QueryingFormats

            val downloader = downloaderFactory.create()
            val browser = if (useChrome) "chrome" else _preferredBrowser.value
            val formatResult = downloader.queryFormats(url, browser)
            // The downloader call can suspend for a long time, so the job checks for cancellation
            // after it returns. A cancelled job reports Cancelled and never publishes formats for
            // a URL the user has moved away from.
            if (!isActive) {
                _videoQueryResult.value = VideoQueryResult.Cancelled
                return@launch
            }

            // SUCCESS: formats found
            if (formatResult is FormatQueryResult.Success && formatResult.formats.isNotEmpty()) {
                _videoQueryResult.value = VideoQueryResult.Formats(
                    formats = formatResult.formats,
                    title = formatResult.title,
                    isLive = formatResult.isLive,
                    queriedUrl = url,
                    thumbnailUrl = formatResult.thumbnailUrl
                )
                _selectedFormat.value = formatResult.formats.first()
                return@launch
            }

            // Errors that stop the retry chain are reported as they are,
            // without falling back to M3U8 extraction.
            if (formatResult is FormatQueryResult.Error &&
                formatResult.code?.stopsRetryChain == true
            ) {
                _videoQueryResult.value = VideoQueryResult.Error(
                    formatResult.message,
                    formatResult.code
                )
                return@launch
            }

            // FAILED: no formats found → try M3U8 extractor
            _videoQueryResult.value = VideoQueryResult.ExtractingVideo
            val extractionResult = downloader.extractM3u8FromPage(url)
            // The same cancellation check runs after page extraction, so a stale extraction result
            // never replaces the current state.
            if (!isActive) {
                _videoQueryResult.value = VideoQueryResult.Cancelled
                return@launch
            }

            extractionResult.fold(
                onSuccess = { extraction ->
                    _videoQueryResult.value = VideoQueryResult.Extracted(
                        m3u8Url = extraction.m3u8Url,
                        referer = extraction.referer,
                        title = extraction.title,
                        thumbnailUrl = extraction.thumbnail
                    )
                },
                onFailure = { error ->
                    val errorMessage =
                        if (formatResult is FormatQueryResult.Error) {
                            formatResult.message
                        } else {
                            // This fallback text is used only when the extraction exception has no
                            // message.
                            error.message ?: "영상을 찾을 수 없습니다"
                        }
                    _videoQueryResult.value = VideoQueryResult.Error(
                        errorMessage,
                        if (formatResult is FormatQueryResult.Error) formatResult.code
                        else null
                    )
                }
            )
        }
    }

    fun cancelVideoQuery() {
        queryVideoJob?.cancel()
        queryVideoJob = null
        // Cancelling resets the state to null rather than Cancelled, so the UI returns to its idle
        // state.
        _videoQueryResult.value = null
        _selectedFormat.value = null
    }

    fun clearVideoQuery() {
        queryVideoJob?.cancel()
        queryVideoJob = null
        _videoQueryResult.value = null
        _selectedFormat.value = null
    }

    fun selectFormat(format: VideoFormat?) {
        _selectedFormat.value = format
        if (format != null) {
            AmplitudeService.track(
                "format_selected",
                mapOf(
                    "format" to format.displayName,
                    "height" to format.height,
                    "audio_only" to format.isAudioOnly()
                )
            )
        }
    }

    fun isExtractableSite(url: String): Boolean {
        // A new downloader is made for every call, and none is taken from the factory.
        val downloader = YtDlpDownloader()
        return downloader.isExtractableSite(url)
    }

    fun extractM3u8(url: String) {
        // Blank input is ignored and leaves the current state unchanged.
        if (url.isBlank()) return
        // Extracting is set before the coroutine runs; a second call while one is running starts
        // another extraction, and whichever finishes last sets the final state.
        _extractionState.value = ExtractionState.Extracting
        scope.launch {
            val downloader = downloaderFactory.create()
            downloader.extractM3u8FromPage(url).fold(
                onSuccess = { result ->
                    _extractionState.value = ExtractionState.Success(
                        result.m3u8Url,
                        result.referer,
                        result.title,
                    )
                },
                onFailure = { e ->
                    _extractionState.value = ExtractionState.Error(e.message ?: "알 수 없는 오류")
                },
            )
        }
    }

    fun clearExtractionState() {
        _extractionState.value = ExtractionState.Idle
    }

    fun startDownloadWithExtraction(m3u8Url: String, referer: String, fileName: String?) {
        // Clearing first means the extraction dialog is dismissed before the download starts.
        clearExtractionState()
        startDownload(m3u8Url, fileName, referer, "extraction")
    }

    internal fun fireUpgradeHook(trigger: UpgradeHookTrigger) {
        // Pro users never see upgrade hooks, and a skipped trigger is not recorded, so it can
        // still fire if the user later stops being pro.
        if (licenseManager.licenseState.value.isPro) return
        // Adding the key and checking in one step means each trigger type shows at most once per
        // view model instance; ExpiryD1 with a different daysRemaining still counts as already
        // fired.
        if (!firedTriggers.add(trigger.key)) return
        _upgradeHook.value = trigger
        analytics("upgrade_hook_shown", mapOf("trigger" to trigger.key))
    }

    fun dismissUpgradeHook() {
        // Dismissing with no hook showing does nothing and logs nothing.
        val current = _upgradeHook.value ?: return
        analytics("upgrade_hook_dismissed", mapOf("trigger" to current.key))
        _upgradeHook.value = null
    }

    fun onUpgradeHookCtaClicked() {
        // If no hook is showing, the click is still logged, under "unknown".
        val key = _upgradeHook.value?.key ?: "unknown"
        analytics("upgrade_clicked", mapOf("trigger_source" to key))
        _upgradeHook.value = null
    }

    /**
     * yt-dlp를 업데이트하면서 진행률을 상태로 내보내고,
     * 성공 시 주어진 다운로드를 다시 시작한다.
     */
    fun updateYtDlpAndRetry(url: String, fileName: String?, referer: String?) {
        scope.launch {
            // Progress is set to 0 before the update starts, so the state shows Downloading even
            // if the progress callback never fires.
            _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(0f)
            val result = YtDlpUpdater.update { progress ->
                _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(progress)
            }
            if (result.success) {
                _ytDlpUpdateState.value = YtDlpUpdateState.Success(result.oldVersion, result.newVersion)
                AmplitudeService.track(
                    "ytdlp_updated",
                    mapOf(
                        "old_version" to result.oldVersion,
                        "new_version" to result.newVersion
                    )
                )
                // 500ms 후 재다운로드 시작
                delay(500)
                // startDownload launches its own coroutine and returns at once, so the 3-second
                // wait below runs from the retry's launch, not from its completion.
                startDownload(url, fileName, referer, source = "ytdlp_retry")
                // 3초 후 상태를 Idle로 되돌림
                delay(3000)
                _ytDlpUpdateState.value = YtDlpUpdateState.Idle
            } else {
                // A null error falls back to a fixed message, so Failed always carries non-null
                // text.
                val err = result.error ?: "알 수 없는 오류"
                _ytDlpUpdateState.value = YtDlpUpdateState.Failed(err)
                // A failure stays visible for 5 seconds, longer than the 3 seconds a success is
                // shown, before the state returns to Idle.
                delay(5000)
                _ytDlpUpdateState.value = YtDlpUpdateState.Idle
            }
        }
    }

    fun startDownload(
        url: String,
        fileName: String?,
        referer: String?,
        source: String = "manual",
        knownIsLive: Boolean? = null
    ) {
        // A blank URL is dropped silently: no coroutine is launched and no state changes.
        if (url.isBlank()) return
        scope.launch {
            tryStartDownload(
                url = url,
                fileName = fileName,
                referer = referer,
                source = source,
                knownIsLive = knownIsLive,
                recordTrial = true
            )
        }
    }

    /**
     * Try to start a download through the trial gate.
     * Returns the gate's [StartOutcome.Blocked] when the download is denied; otherwise
     * hands off to [finishStartDownload] and returns its outcome.
     *
     * @param knownIsLive null when it is unknown whether the source is live.
     * @param recordTrial false to skip recording a trial slot.
     * @param maxRetriesOverride If non-null, overrides the default max retry count.
     * @param suppressUiError If true, skip emitting error to downloadError SharedFlow.
     * @param watchId passed on to [finishStartDownload].
     */
    private suspend fun tryStartDownload(
        url: String,
        fileName: String?,
        referer: String?,
        source: String = "manual",
        knownIsLive: Boolean? = null,
        recordTrial: Boolean = true,
        maxRetriesOverride: Int? = null,
        suppressUiError: Boolean = false,
        watchId: String? = null,
     ): StartOutcome {
        // ── Trial gate ─────────────────────────────────────────────────────────
        when (val gate = runTrialGate(source, suppressUiError, recordTrial)) {
            is TrialGateResult.Denied -> return gate.blocked
            is TrialGateResult.Passed -> {
                // Only reached after the gate passes. trialRecorded tells the next step whether a
                // slot was actually consumed.
                return finishStartDownload(
                    url,
                    fileName,
                    referer,
                    source,
                    knownIsLive,
                    maxRetriesOverride,
                    gate.trialRecorded,
                    watchId,
                )
            }
        }
    }

    /**
     * Runs the trial quota/limit gate for [tryStartDownload] and, on success,
     * returns a [TrialGateResult.Passed] describing whether a trial slot was
     * consumed. On failure returns [TrialGateResult.Denied] carrying the
     * pre-computed [StartOutcome] to return unchanged. Performs the SharedFlow
     * emits, hook/analytics invocation, and licence-recording for each path.
     *
     * Active downloads are counted from the current `_downloads` list.
     */
    private suspend fun runTrialGate(
        source: String,
        suppressUiError: Boolean,
        recordTrial: Boolean,
    ): TrialGateResult {
        // License state and active count are read once, so the gate decides on a single snapshot
        // even if either flow changes during the suspending emits below.
        val licenseState: LicenseState = licenseManager.licenseState.value
        // Only Downloading and Preparing items count against the concurrent limit. Queued, paused
        // or finished items never hold a slot.
        val activeDownloads = _downloads.value.count {
            it.state is DownloadState.Downloading || it.state is DownloadState.Preparing
        }

        val gate = decideDownloadGate(licenseState, activeDownloads, recordTrial)
        if (gate == GateDecision.AllowPro) {
            return TrialGateResult.Passed(trialRecorded = false)
        }

        // Without a record, nothing is written to the licence, and finishStartDownload is told no
        // trial slot was used.
        if (gate == GateDecision.AllowWithoutRecord) {
            return TrialGateResult.Passed(trialRecorded = false)
        }

        if (gate is GateDecision.Block) {
            // A reason not listed here emits and reports nothing, but the start is still denied
            // with that reason.
            when (gate.reason) {
                "concurrent_limit" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(
                            DownloadError.ConcurrentLimitReached(licenseState.trialMaxConcurrent),
                        )
                        // The upgrade hook is tied to the visible error. Suppressed callers
                        // trigger neither.
                        fireUpgradeHook(UpgradeHookTrigger.ConcurrentLimit(licenseState.trialMaxConcurrent))
                    }
                }

                "trial_expired" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.TrialExpired)
                    }
                    // Analytics for an expired trial fire even when UI errors are suppressed, so
                    // silent callers are still counted.
                    analytics("trial_expired_block", mapOf("source" to source))
                }

                "daily_limit" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.DailyLimitReached)
                        fireUpgradeHook(UpgradeHookTrigger.DailyLimit)
                    }
                    analytics("daily_limit_reached", mapOf("source" to source))
                }
            }
            // Retryability comes from the gate decision, so each block reason sets whether a
            // caller may try again later.
            return TrialGateResult.Denied(
                StartOutcome.Blocked(retryable = gate.retryable, reason = gate.reason),
            )
        }

        // RecordThenAllow: within trial headroom — record and start.
        if (gate == GateDecision.RecordThenAllow) {
            // The trial slot is recorded on the licence side before the download starts. The
            // response, not the earlier gate decision, decides whether the start goes ahead.
            val response = licenseManager.recordTrialDownload()
            return when (val outcome = decideTrialRecordOutcome(response)) {
                TrialRecordDecision.Recorded -> {
                    TrialGateResult.Passed(trialRecorded = true)
                }

                TrialRecordDecision.BlockedExpired -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.TrialExpired)
                    }
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = false, reason = "trial_expired"))
                }

                TrialRecordDecision.BlockedDailyLimit -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.DailyLimitReached)
                        fireUpgradeHook(UpgradeHookTrigger.DailyLimit)
                    }
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = false, reason = "daily_limit"))
                }

                is TrialRecordDecision.NetworkFail -> {
                    if (!suppressUiError) {
                        // A missing error message falls back to a fixed text, so the UI error
                        // always carries a string.
                        _downloadError.emit(DownloadError.NetworkError(outcome.error ?: "Unknown error"))
                    }
                    // A network failure while recording is the only recording outcome marked
                    // retryable, because the trial itself was not refused.
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = true, reason = "network_error", false))
                }
            }
        }

        // `decideDownloadGate` returns only the four decisions handled above
        throw NoWhenBranchMatchedException()
    }

    internal suspend fun finishStartDownload(
        url: String,
        fileName: String?,
        referer: String?,
        source: String,
        knownIsLive: Boolean?,
        maxRetriesOverride: Int?,
        trialRecordedThisCall: Boolean,
        watchId: String? = null,
    ): StartOutcome {
        val queryFormats = _videoQueryResult.value as? VideoQueryResult.Formats
        val format = formatForDownload(source, url, _selectedFormat.value, queryFormats?.queriedUrl)
        // Live flag from a query is trusted only when that query was for this same url; a stale
        // query for another page is ignored.
        val queryIsLive = queryFormats?.isLive == true && queryFormats.queriedUrl == url
        val isDirectMedia = isDirectMediaUrl(url)
        val resolution = resolveLiveSource(queryIsLive, knownIsLive, source, isDirectMedia)
        // Only CONFIRMED_LIVE counts as live here; NEEDS_PROBE stays false until the probe below
        // decides.
        val tentativeIsLive = resolution == LiveResolution.CONFIRMED_LIVE
        val id = UUID.randomUUID().toString()

        val item = DownloadItem(
            id,
            url,
            fileName,
            referer,
            format?.formatId,
            format?.displayName,
            format?.isVideoOnly() == true,
            format?.isAudioOnly() == true,
            format?.hasAudio == true,
            tentativeIsLive,
            DownloadState.Preparing,
            maxRetries = maxRetriesOverride ?: _maxRetries.value,
            source = source,
            createdAtEpochMs = System.currentTimeMillis(),
            trialRecorded = trialRecordedThisCall,
            watchId = watchId,
            thumbnailUrl = thumbnailForUrl(url),
        )
        // The item is listed as Preparing before any probing, so it is visible and removable while
        // the probe runs.
        _downloads.update { it + item }

        // Undecided sources are probed before the job starts; the item is already listed meanwhile.
        val isLive = if (resolution == LiveResolution.NEEDS_PROBE) {
            // The probe uses its own downloader instance; the one that runs the download is
            // created later in startDownloadJob.
            val probed = downloaderFactory.create().probeIsLive(url, referer)
            if (probed) {
                // The listed entry is only changed when the probe says live, since it was created
                // with isLive false.
                _downloads.update { list ->
                    list.map { if (it.id == id) it.copy(isLive = true) else it }
                }
            }
            probed
        } else {
            tentativeIsLive
        }

        // The item may have been removed by the user while probing.
        if (_downloads.value.none { it.id == id }) {
            // The outcome still carries trialRecordedThisCall, so the caller learns whether a
            // trial use was spent.
            return StartOutcome.Blocked(false, "cancelled_before_start", trialRecordedThisCall)
        }

        // The copy passes the probed isLive on, which decides the channel folder, the live cookies
        // option and the live ticker.
        startDownloadJob(item.copy(isLive = isLive))
        AmplitudeService.track(
            "download_started",
            mapOf(
                "site" to extractDomain(url),
                "has_format" to (format != null),
                "has_referer" to !referer.isNullOrBlank(),
                "source" to source,
                "is_live" to isLive,
            ),
        )
        // Both queries are cleared after starting, so the next download does not reuse this
        // selected format or result.
        clearFormatQuery()
        clearVideoQuery()
        return StartOutcome.Started(id, trialRecordedThisCall)
    }

    // ═══════════════════════ Descarga desde query ═══════════════════════

    fun startDownloadFromQuery(fileName: String?) {
        val queryState = _videoQueryResult.value
        // The state is read before clearVideoQuery, which resets it.
        if (queryState !is VideoQueryResult.Extracted) return
        clearVideoQuery()
        startDownload(queryState.m3u8Url, fileName, queryState.referer, "query")
    }

    // ═══════════════════════ Motor + Job ═══════════════════════

    private fun startDownloadJob(item: DownloadItem) {
        val downloader = downloaderFactory.create()
        // Stored under the item id, the same key used for the job in downloadJobs.
        downloaders[item.id] = downloader

        val outputDir = resolveDownloadOutputDir(
            baseDir = _downloadDir.value,
            domain = if (_organizeByDomain.value) extractDomain(item.url) else null,
            channel = if (item.isLive && _organizeByChannel.value) liveChannelName(item.url) else null,
        )
        // Missing parent folders are created; an existing directory is left as it is.
        File(outputDir).mkdirs()
        rememberUsedOutputDir(outputDir)

        // Null when the item has no watchId or that watch is no longer listed; then deferRemux is
        // false and nothing is appended to a session file.
        val watch = item.watchId?.let { id -> _watches.value.firstOrNull { it.id == id } }

        val options = DownloadOptions(
            url = item.url,
            outputDir = outputDir,
            fileName = item.fileName,
            referer = item.referer,
            formatId = item.formatId,
            isVideoOnly = item.isVideoOnly,
            isAudioOnly = item.isAudioOnly,
            formatHasAudio = item.formatHasAudio,
            browser = _preferredBrowser.value,
            isLive = item.isLive,
            deferRemux = watch != null,
            appendToPath = watch?.sessionFilePath,
        )

        DebugLog.log(
            TAG,
            "startDownloadJob: id=${item.id} url=${DebugLog.brief(item.url, 200)} " +
                "fileName=${DebugLog.brief(item.fileName, 120)} referer=${DebugLog.brief(item.referer, 200)} " +
                "browser=${_preferredBrowser.value} outputDir=$outputDir",
        )

        // Each emitted state replaces the item's state in the list, matched by id; other items are
        // left untouched.
        val job = scope.launch { runDownload(downloader, options, item) }
        downloadJobs[item.id] = job

        // The live ticker starts only for items that ended up live, including those confirmed by
        // the probe.
        if (item.isLive) startLiveTicker(item.id)
    }

    private fun startLiveTicker(id: String) {
        // Cancel any earlier ticker for this id so that only one loop ever updates its elapsed
        // time.
        liveTickers[id]?.cancel()
        liveTickers[id] = scope.launch {
            val startMs = System.currentTimeMillis()
            // 한 번 live로 확인되면 이후에도 elapsed 갱신 유지
            var sawLive = false
            while (isActive) {
                // The ticker ends on its own once the item is gone from the list.
                val currentItem = _downloads.value.find { it.id == id } ?: break
                val currentState = currentItem.state
                if (currentState is DownloadState.Completed || currentState is DownloadState.Error) break

                val elapsedSec = (System.currentTimeMillis() - startMs) / 1000L

                // 안전 자동 종료 조건
                val stopByTime = elapsedSec >= MAX_LIVE_RECORDING_SECONDS
                // If the free space cannot be read, Long.MAX_VALUE is used, so a failed check
                // never triggers the disk stop.
                val freeBytes = runCatching { File(_downloadDir.value).usableSpace }.getOrDefault(Long.MAX_VALUE)
                // The threshold is 2 * 1024^3 = 2147483648 bytes.
                val stopByDisk = freeBytes < MIN_FREE_DISK_BYTES  // 2GB 미만

                if (stopByTime || stopByDisk) {
                    val reason = if (stopByDisk) "저디스크" else "최대 녹화시간(6h)"
                    DebugLog.log(TAG, "live auto-stop id=$id reason=$reason elapsed=${elapsedSec}s — 녹화분 저장")
                    // This cancels the downloader instead of setting a terminal state here, and
                    // the ticker exits right after.
                    downloaders[id]?.cancel()
                    break
                }

                // elapsed 갱신: live 다운로드가 확인된 뒤부터
                if ((currentState as? DownloadState.Downloading)?.isLive == true) {
                    sawLive = true
                }
                // Once live has been seen, every later non-terminal state, such as Preparing, is
                // overwritten with a live Downloading state that carries an empty progress text.
                if (sawLive) {
                    _downloads.update { list ->
                        list.map {
                            if (it.id == id && it.state !is DownloadState.Completed && it.state !is DownloadState.Error) {
                                it.copy(
                                    state = DownloadState.Downloading(
                                        0f,
                                        "",
                                        "",
                                        it.fileName,
                                        true,
                                        elapsedSec,
                                    )
                                )
                            } else it
                        }
                    }
                }

                delay(1_000L)
            }
            // The loop removes its own entry on a normal exit, so updateDownloadState can start a
            // new ticker for the same id later.
            liveTickers.remove(id)
        }
    }

    private fun stopLiveTicker(id: String) {
        liveTickers.remove(id)?.cancel()
    }

    internal fun updateDownloadState(id: String, state: DownloadState) {
        // live 다운로드 시작 시 ticker 시작
        if (
            state is DownloadState.Downloading &&
            state.isLive &&
            !liveTickers.containsKey(id)
        ) {
            // Start only when no ticker exists, since repeated live Downloading updates arrive for
            // the same id.
            startLiveTicker(id)
        }

        _downloads.update { list ->
            list.map {
                if (it.id == id) {
                    // 첫 Downloading 상태 수신 시 fileName 자동 기록
                    val fileName = if (it.fileName == null && state is DownloadState.Downloading) {
                        state.fileName
                    } else {
                        it.fileName
                    }
                    it.copy(fileName = fileName, state = state)
                } else {
                    it
                }
            }
        }

        // Completed and Error are the terminal states, and both release the ticker, the downloader
        // and the job entry for this id.
        if (state is DownloadState.Completed) {
            stopLiveTicker(id)
            downloaders.remove(id)
            downloadJobs.remove(id)
        }

        if (state is DownloadState.Error) {
            stopLiveTicker(id)
            downloaders.remove(id)
            downloadJobs.remove(id)
        }
    }

    fun retryDownload(id: String) {
        val item = _downloads.value.find { it.id == id } ?: return
        if (item.state !is DownloadState.Error) return
        if (item.source == "merge") return
        // add returns false while a retry for this id is in flight, so duplicate taps are dropped
        // until the finally block removes the id.
        if (!retryingIds.add(id)) return

        val isPro = licenseManager.licenseState.value.isPro
        // This path runs synchronously, so the id is released as soon as the job has been started.
        if (shouldSkipTrialGateForRetry(isPro, item)) {
            try {
                retryDownloadJob(id)
            } finally {
                retryingIds.remove(id)
            }
            return
        }

        scope.launch {
            try {
                // The item may have been removed before this coroutine ran, and then nothing is
                // retried.
                if (_downloads.value.none { it.id == id }) return@launch
                when (val result = runTrialGate(item.source, suppressUiError = false, recordTrial = true)) {
                    is TrialGateResult.Denied -> {
                        analytics("retry_blocked", mapOf("download_id" to id, "reason" to result.blocked.reason))
                    }
                    is TrialGateResult.Passed -> {
                        retryDownloadJob(id)
                    }
                }
            } finally {
                retryingIds.remove(id)
            }
        }
    }

    private fun retryDownloadJob(id: String) {
        // 상태를 Preparing으로 변경하고 retryCount 누적, source 유지
        _downloads.update { list ->
            list.map {
                if (it.id == id) {
                    it.copy(
                        state = DownloadState.Preparing,
                        retryCount = it.retryCount + 1,
                    )
                } else {
                    it
                }
            }
        }

        // Read the item again after the update so startDownloadJob sees the Preparing state and
        // the incremented retryCount.
        val item = _downloads.value.find { it.id == id } ?: return
        startDownloadJob(item)
    }

    fun cancelDownload(id: String) {
        // Pause any watch session that is recording into this download
        _watches.update { list ->
            list.map { if (it.status == WatchStatus.RECORDING && it.linkedDownloadId == id) pauseWatch(it) else it }
        }
        val target = _downloads.value.firstOrNull { it.id == id }
        // The merger is removed before cancel, so a second cancel call finds nothing and does not
        // cancel it twice.
        mergers.remove(id)?.cancel()
        // Non-live downloads are torn down here and marked canceled at once; for live downloads only
        // the downloader is told to cancel, and its own job reports the final state.
        if (requiresImmediateJobCancel(target?.isLive ?: false)) {
            stopLiveTicker(id)
            downloaders[id]?.cancel()
            downloadJobs[id]?.cancel()
            downloaders.remove(id)
            downloadJobs.remove(id)
            _downloads.update { list ->
                list.map { item ->
                    if (item.id == id) {
                        item.copy(state = DownloadState.Error(message = "취소됨", code = DownloadErrorCode.CANCELED))
                    } else item
                }
            }
        } else {
            downloaders[id]?.cancel()
        }
    }

    fun removeDownload(id: String) {
        // Cancel runs only while a downloader or merger still exists; a finished or failed item is
        // just dropped from the list.
        if (downloaders.containsKey(id) || mergers.containsKey(id)) {
            cancelDownload(id)
        }
        _downloads.update { list -> list.filter { it.id != id } }
    }

    // ── 예약 녹화 API ────────────────────────────────────────

    fun addSchedule(url: String, title: String?, referer: String?, startAtMs: Long, stopAtMs: Long?): ScheduleValidationError? {
        val nowMs = System.currentTimeMillis()
        // Validation sees the current schedule list, so a new schedule is checked against existing
        // ones before it is appended.
        val error = validateSchedule(url, startAtMs, stopAtMs, nowMs, _schedules.value)
        if (error != null) return error
        val schedule = ScheduledRecording(
            id = UUID.randomUUID().toString(),
            url = url,
            title = title,
            referer = referer,
            startAtEpochMs = startAtMs,
            stopAtEpochMs = stopAtMs,
            createdAtEpochMs = nowMs
        )
        _schedules.update { list -> list + schedule }
        // Lead time is in whole minutes, truncated: a start 150,000 ms ahead reports 2.
        AmplitudeService.track("schedule_created", mapOf("has_stop" to (stopAtMs != null), "lead_time_min" to (startAtMs - nowMs) / 60_000L))
        return null
    }

    fun cancelSchedule(id: String) {
        val schedule = _schedules.value.firstOrNull { it.id == id } ?: return
        when (schedule.status) {
            ScheduleStatus.PENDING -> {
                _schedules.update { list ->
                    list.map { if (it.id == id) it.copy(status = ScheduleStatus.CANCELED) else it }
                }
                AmplitudeService.track("schedule_canceled", mapOf("schedule_id" to id))
            }
            ScheduleStatus.RUNNING -> {
                val dlId = schedule.linkedDownloadId
                // A running schedule with a linked download is canceled through that download; its
                // schedule status is not changed here.
                if (dlId != null) cancelDownload(dlId)
                else {
                    _schedules.update { list ->
                        list.map { if (it.id == id) it.copy(status = ScheduleStatus.CANCELED) else it }
                    }
                    AmplitudeService.track("schedule_canceled", mapOf("schedule_id" to id))
                }
            }
            else -> {}
        }
    }

    fun removeSchedule(id: String) {
        _schedules.update { list ->
            list.filter { it.id != id || it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING }
        }
    }

    // ── 내부 스케줄 틱커 ─────────────────────────────────────────────────

    private fun startScheduleTicker() {
        // 예약·감시 틱커: 다음 확인 시각까지 대기하며 반복
        scope.launch {
            while (isActive) {
                tickSchedules(System.currentTimeMillis())
                tickWatches(currentTimeMs())
                val nextScheduleInMs = nextScheduleCheckDelayMs(_schedules.value, System.currentTimeMillis())
                // The ticker wakes at the earlier of the next schedule check and the next watch
                // tick; a pending resume recheck is passed in so the watch delay can account for
                // it.
                delay(nextWatchTickDelayMs(_watches.value, resumeRecheckWatchIds.isNotEmpty(), nextScheduleInMs))
            }
        }
        // 유휴 세션 정리 (20초마다)
        scope.launch {
            while (isActive) {
                finalizeIdleWatchSessions()
                trimWatchRecordings()
                delay(20_000L)
            }
        }
    }

    // Snapshots the schedules together with the state of their linked
    // downloads and runs every action that is due at `nowMs`. Does nothing
    // while no schedule is PENDING or RUNNING.
    private suspend fun tickSchedules(nowMs: Long) {
        // The live-download check further down can write to _schedules, so later reads of
        // _schedules.value may differ from this snapshot; computeDueActions only ever sees this
        // one.
        val snapshot = _schedules.value
        if (snapshot.none { it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING }) return
        // Builds one entry per schedule id; if two schedules shared an id, the later one's state
        // would replace the earlier one's in the map.
        val linked = snapshot.associate { s -> s.id to linkedStateOf(s) }
        computeDueActions(snapshot, linked, nowMs).forEach { action ->
            executeScheduleAction(action, nowMs)
        }
    }

    private fun linkedStateOf(s: ScheduledRecording): LinkedState {
        val linkedId = s.linkedDownloadId ?: return LinkedState.NONE
        // A schedule that still holds a download id whose item is no longer in _downloads reports
        // GONE, which is distinct from NONE (no id ever linked).
        val item = _downloads.value.firstOrNull { it.id == linkedId } ?: return LinkedState.GONE
        return when (val state = item.state) {
            is DownloadState.Downloading -> if (state.isLive) {
                    // The first time the linked download is seen live, the
                    // schedule is marked as observed.
                    if (!s.recordingObserved) {
                        // This write happens while the snapshot is being built, so the
                        // computeDueActions call for this tick still sees recordingObserved as
                        // false.
                        _schedules.update { list ->
                            list.map { sch ->
                                if (sch.id != s.id) return@map sch
                                sch.copy(recordingObserved = true)
                            }
                        }
                    }
                    LinkedState.RECORDING
                } else {
                    LinkedState.ACTIVE
                }
            is DownloadState.Completed -> LinkedState.COMPLETED
            is DownloadState.Error -> LinkedState.ERROR
            else -> LinkedState.ACTIVE
        }
    }

    private suspend fun executeScheduleAction(action: ScheduleAction, nowMs: Long) {
        when (action) {
            is ScheduleAction.Fire -> fireSchedule(
                scheduleId = action.scheduleId,
                nowMs = nowMs,
            )
            is ScheduleAction.RetryItem -> {
                // The count is bumped before the retry starts, so the retry_count read just below
                // is the new value: a schedule at 2 reports 3.
                bumpRetry(action.scheduleId, nowMs)
                retryDownload(action.downloadId)
                AmplitudeService.track("schedule_fired", mapOf(
                    "schedule_id" to action.scheduleId,
                    "retry_count" to (_schedules.value.firstOrNull { it.id == action.scheduleId }?.retryCount ?: 0),
                ))
            }
            is ScheduleAction.Stop -> {
                // Cancels the linked download when the schedule's time is up.
                cancelDownload(action.downloadId)
                // The Stop event is tracked right after cancelDownload returns; the schedule's own
                // status is not touched here.
                AmplitudeService.track("schedule_stopped_at_time", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkMissed -> {
                // Every Mark* branch rewrites only the schedule whose id matches and leaves the
                // rest of the list unchanged; an id with no match changes nothing but still sends
                // the event.
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.MISSED)
                    }
                }
                AmplitudeService.track("schedule_missed", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkCompleted -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.COMPLETED)
                    }
                }
                AmplitudeService.track("schedule_completed", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkCanceled -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.CANCELED)
                    }
                }
                AmplitudeService.track("schedule_canceled", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkFailed -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        // The reason is stored on the schedule and also sent as the event's
                        // "reason" property.
                        s.copy(
                            status = ScheduleStatus.FAILED,
                            failReason = action.reason,
                        )
                    }
                }
                AmplitudeService.track("schedule_failed", mapOf(
                    "schedule_id" to action.scheduleId,
                    "reason" to action.reason,
                ))
            }
        }
    }

    /**
     * Stamps lastAttemptAtEpochMs with the tick time passed in rather than reading a clock, so every
     * action in one tick shares the same time.
     */
    private fun bumpRetry(scheduleId: String, nowMs: Long) {
        _schedules.update { list ->
            list.map { s ->
                if (s.id != scheduleId) return@map s
                s.copy(
                    retryCount = s.retryCount + 1,
                    lastAttemptAtEpochMs = nowMs,
                )
            }
        }
    }

    /**
     * Fire a due schedule: start the download, bump retry_count, update status.
     * Only PENDING or RUNNING schedules are fired.
     */
    private suspend fun fireSchedule(scheduleId: String, nowMs: Long) {
        // A schedule removed before it fires is ignored without tracking anything.
        val schedule = _schedules.value.find { it.id == scheduleId } ?: return
        if (schedule.status != ScheduleStatus.PENDING && schedule.status != ScheduleStatus.RUNNING) return

        // Scheduled runs skip the long-video confirmation, and the free trial is offered only
        // until a previous attempt has recorded it.
        val outcome = tryStartDownload(
            url = schedule.url,
            fileName = schedule.title,
            referer = schedule.referer,
            source = "scheduled",
            recordTrial = !schedule.trialRecorded,
        )

        // A download started for a schedule that was stopped in the meantime
        // is cancelled, but only after the update loop below has finished.
        var orphanedItemId: String? = null

        // The schedule is re-read inside the update because it may have changed while
        // tryStartDownload suspended; the copy fetched at the top can be out of date by now.
        _schedules.update { list ->
            list.map { current ->
                if (current.id != scheduleId) {
                    current
                } else if (current.status != ScheduleStatus.PENDING && current.status != ScheduleStatus.RUNNING) {
                    // The schedule was stopped while the download was starting,
                    // so don't overwrite it; the fresh transfer is an orphan.
                    if (outcome is StartOutcome.Started) {
                        orphanedItemId = outcome.itemId
                    }
                    current
                } else {
                    val newTrialRecorded = when (outcome) {
                        is StartOutcome.Started -> outcome.trialRecorded
                        is StartOutcome.Blocked -> outcome.trialRecorded
                    }
                    // Every attempt that reaches this branch counts, blocked or started, so
                    // retryCount grows by one per firing. trialRecorded only ever goes from false
                    // to true, never back.
                    val incremented = current.copy(
                        retryCount = current.retryCount + 1,
                        lastAttemptAtEpochMs = nowMs,
                        trialRecorded = current.trialRecorded || newTrialRecorded,
                    )
                    when (outcome) {
                        is StartOutcome.Started -> incremented.copy(
                            status = ScheduleStatus.RUNNING,
                            linkedDownloadId = outcome.itemId,
                        )
                        is StartOutcome.Blocked ->
                            if (outcome.retryable) {
                                // Retryable: stay RUNNING so a later tick tries again.
                                incremented.copy(status = ScheduleStatus.RUNNING)
                            } else {
                                incremented.copy(
                                    status = ScheduleStatus.FAILED,
                                    failReason = outcome.reason,
                                )
                            }
                    }
                }
            }
        }

        // The orphan is cancelled outside the update lambda, because update may run its lambda
        // more than once under contention and a side effect inside it could repeat.
        val orphan = orphanedItemId
        if (orphan != null) {
            cancelDownload(orphan)
        }

        val outcomeTag = when (outcome) {
            is StartOutcome.Started -> "started"
            is StartOutcome.Blocked -> "blocked_${outcome.reason}"
        }
        AmplitudeService.track(
            "schedule_fired",
            mapOf(
                "schedule_id" to scheduleId,
                "retry_count" to schedule.retryCount + 1,
                "outcome" to outcomeTag,
            ),
        )

        // Only a non-retryable block ends the schedule as FAILED, so only then is a failure
        // tracked; a retryable block stays RUNNING and fires again later.
        if (outcome is StartOutcome.Blocked && !outcome.retryable) {
            AmplitudeService.track(
                "schedule_failed",
                mapOf("schedule_id" to scheduleId, "reason" to outcome.reason),
            )
        }
    }

    fun clearCompleted() {
        // Completed and errored items are both removed; items in any other state stay in the list.
        _downloads.update { list -> list.filter { it.state !is DownloadState.Completed && it.state !is DownloadState.Error } }
    }

    /**
     * Records the user's rating of a download once and tracks it with
     * sentiment/site/source, plus the reason when one is given.
     */
    fun submitDownloadFeedback(id: String, sentiment: String, reason: String? = null) {
        val item = _downloads.value.find { it.id == id } ?: return
        // Feedback is accepted once per item; later ratings are ignored and not tracked again.
        if (item.feedback != null) return // already rated
        _downloads.update { list -> list.map { if (it.id == id) it.copy(feedback = sentiment) else it } }
        AmplitudeService.track(
            "download_feedback",
            buildMap {
                put("sentiment", sentiment)
                // The site is sent, not the full URL.
                put("site", extractDomain(item.url))
                put("source", item.source)
                if (reason != null) put("reason", reason)
            },
        )
    }

    fun setAutoRetryEnabled(enabled: Boolean) {
        _autoRetryEnabled.value = enabled
        saveBoolSetting("auto_retry", enabled)
    }

    fun setMaxRetries(count: Int) {
        // The value is clamped to 0..10, so setMaxRetries(25) stores 10 and a negative count
        // stores 0.
        _maxRetries.value = count.coerceIn(0, 10)
    }

    fun setDownloadDir(path: String) {
        _downloadDir.value = path
        saveDownloadDir(path)
    }

    /**
     * Add watch channels from a (possibly messy) URL list. Returns the name of
     * a fatal validation error, if any, paired with a Triple of (added count,
     * skipped-duplicate count, skipped-invalid count) so the UI can confirm.
     */
    fun addWatches(
        text: String,
        rescanIntervalMs: Long,
        maxRetries: Int,
        trim: WatchTrimSetting = WatchTrimSetting(),
    ): Pair<String?, Triple<Int, Int, Int>> {
        // Pro status is read once here and passed to the plan, which can turn it into a fatal
        // error for the batch.
        val isPro = licenseManager.licenseState.value.isPro
        val plan = planWatchBatch(
            urls = parseWatchUrls(text),
            rescanIntervalMs = rescanIntervalMs,
            maxRetries = maxRetries,
            isPro = isPro,
            existing = _watches.value,
        )
        val fatalError = plan.fatalError
        // A fatal error rejects the whole batch, so nothing is added and all counts are zero.
        if (fatalError != null) {
            return fatalError.name to Triple(0, 0, 0)
        }

        // One timestamp is shared by every channel in the batch, so they all get the same creation
        // time.
        val now = System.currentTimeMillis()
        val validChannels = plan.toAdd.map { url ->
            WatchedChannel(
                id = UUID.randomUUID().toString(),
                url = url,
                rescanIntervalMs = rescanIntervalMs,
                maxRetries = maxRetries,
                createdAtEpochMs = now,
                // Trim settings from the add form; a keep below 1 is dropped.
                keepLastParts = trim.keep?.takeIf { it >= 1 },
                trimMode = trim.mode,
            )
        }
        // Nothing is tracked when every URL was a duplicate or invalid.
        if (validChannels.isNotEmpty()) {
            _watches.update { current -> current + validChannels }
            AmplitudeService.track(
                "watch_created",
                mapOf(
                    "count" to validChannels.size,
                    "interval_min" to (rescanIntervalMs / 60000),
                    "max_retries" to maxRetries,
                ),
            )
        }
        return null to Triple(validChannels.size, plan.skippedDuplicate, plan.skippedInvalid)
    }

    /** Single-URL wrapper for the browser extension: 2 min rescan, 10 retries, default trim settings. */
    fun addWatchFromExtension(url: String): WatchRequestResult {
        // The single URL goes through the same parsing and planning as a pasted list, so duplicate
        // and invalid checks still apply.
        val (error, counts) = addWatches(
            text = url,
            rescanIntervalMs = 2 * 60_000L,
            maxRetries = 10,
            trim = WatchTrimSetting(keep = _watchDefaultKeep.value, mode = _watchDefaultTrimMode.value),
        )
        // The Triple is unpacked in order as added, skipped-duplicate, skipped-invalid.
        return WatchRequestResult(error, counts.first, counts.second, counts.third)
    }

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
            val partsToTrim = watchTrimPlan(w, mergeBusy) { File(it).exists() }
            // Parts whose file is already gone are passed along too, so the job can drop them from
            // the watch even when nothing needs deleting.
            val missing = w.recordedParts
                .map { it.path }
                .filterNot { File(it).exists() }
                .toSet()
            if (partsToTrim.isEmpty() && missing.isEmpty()) continue
            // Only one trim job per watch at a time; add returns false while an earlier job for
            // this id still holds the slot.
            if (!trimmingWatchIds.add(w.id)) continue
            scope.launch(ioDispatcher) { trimWatch(partsToTrim, w, missing) }
        }
    }

    fun setWatchTrim(id: String, keepLastParts: Int?, mode: WatchTrimMode) {
        // Zero, negatives and null all mean no limit.
        val keep = keepLastParts?.takeIf { it >= 1 }
        _watches.update { list ->
            list.map { if (it.id == id) it.copy(keepLastParts = keep, trimMode = mode) else it }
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
            val mp4 = withContext(ioDispatcher) { finalizeToMp4(ts) } ?: continue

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
                resumeLowDiskPausedWatches(it, usable, MIN_FREE_DISK_BYTES)
            }
        }
        val current = _watches.value
        // The watch list is read again here because the low-disk resume above may have changed
        // statuses.
        if (current.none {
                it.status == WatchStatus.WATCHING || it.status == WatchStatus.RECORDING
            }
        ) return // nothing active: tick is a no-op, not even a license read
        val licensed = licenseManager.licenseState.value.isPro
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

    private fun isLowDisk(): Boolean {
        // If the free space can't be read, it counts as unlimited, so a failed check never pauses
        // a watch.
        val free = runCatching { File(_downloadDir.value).usableSpace }.getOrNull() ?: Long.MAX_VALUE
        return free < MIN_FREE_DISK_BYTES
    }

    private suspend fun startWatchRecording(watchId: String, url: String) {
        if (isLowDisk()) {
            // Only a watch still in WATCHING is paused; a watch the user stopped keeps its status.
            _watches.update { list -> list.map { if (it.id == watchId && it.status == WatchStatus.WATCHING) pauseForLowDisk(it) else it } }
            return
        }
        var outcome = tryStartDownload(url, null, null, "watch", knownIsLive = true, watchId = watchId)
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
                    markRecordingStarted(ch, outcome.itemId, now)
                else -> ch.copy(nextCheckAtEpochMs = now + ch.rescanIntervalMs)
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
                    if (i.id != outcome.itemId) i else i.copy(watchPart = partNum)
                } }
            }
            AmplitudeService.track("watch_recording_started", mapOf("part" to partNum))
        }
    }

    internal fun extractDomain(url: String): String? = try { URI(url).host?.removePrefix("www.") } catch (e: Exception) { null }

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
        // Upper bound on the length of a live recording (6 hours).
        private const val MAX_LIVE_RECORDING_SECONDS = 6L * 60 * 60
        // Minimum free space required on the output drive (2 GiB).
        /**
         * 2 GiB, which is 2 × 1024³ = 2,147,483,648 bytes.
         */
        private const val MIN_FREE_DISK_BYTES = 2L * 1024 * 1024 * 1024
        // Caps the remembered output directories at thirty entries.
        /**
         * rememberOutputDir receives this cap, so the stored list never holds more than 30
         * directories.
         */
        private const val MAX_KNOWN_OUTPUT_DIRS = 30
        // Settings key under which the remembered output directories are stored.
        private const val KNOWN_OUTPUT_DIRS_KEY = "known_output_dirs"
        private const val TAG = "MainViewModel"
    }
}
