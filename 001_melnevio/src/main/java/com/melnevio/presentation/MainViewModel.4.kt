package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.BrowserDetection
import com.melnevio.data.ClipboardMonitor
import com.melnevio.data.DebugLog
import com.melnevio.data.MediaMerger
import com.melnevio.data.mergedFileName
import com.melnevio.data.toggleMergeSelection
import com.melnevio.diagnostics.ProblemReporter
import com.melnevio.diagnostics.ReportFailure
import com.melnevio.diagnostics.ReportResult
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseManager
import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val startBackgroundServices: Boolean = true,
    private val licenseManager: LicenseManager = PreviewLicenseManager(),
    private val problemReporter: ProblemReporter = ProblemReporter(),
    private val createEngine: () -> DownloadEngine?,
    private val createExtractor: () -> Extractor?,
    private val createMerger: () -> MediaMerger?,
    private val clipboardMonitor: ClipboardMonitor,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
) {
    internal val _downloads = MutableStateFlow<List<DownloadItem>>(AppSettings.loadDownloads())
    /**
     * A missing setting or any text other than "true" (case-insensitive) reads as false.
     */
    internal val _clipboardMonitorEnabled = MutableStateFlow(AppSettings.getString(AppSettings.KEY_CLIPBOARD_ENABLED)?.toBoolean() ?: false)
    private val _autoFillFilenameEnabled = MutableStateFlow(AppSettings.getString(AppSettings.KEY_AUTO_FILL_FILENAME)?.toBoolean() ?: false)
    private val _organizeByDomain = MutableStateFlow(AppSettings.getString(AppSettings.KEY_ORGANIZE_BY_DOMAIN)?.toBoolean() ?: false)
    private val _language = MutableStateFlow(loadLanguage())
    private val _problemReportState = MutableStateFlow<ProblemReportState>(ProblemReportState.Idle)

    /**
     * Extra buffer lets up to 3 detected URLs be emitted without suspending while no collector
     * keeps up.
     */
    private val _detectedClipboardUrl = MutableSharedFlow<String>(extraBufferCapacity = 3)
    val detectedClipboardUrl: SharedFlow<String> = _detectedClipboardUrl.asSharedFlow()

    private val _formatQueryResult = MutableStateFlow<FormatQueryResult?>(null)
    val formatQueryResult: StateFlow<FormatQueryResult?> = _formatQueryResult.asStateFlow()

    private val _selectedFormat = MutableStateFlow<VideoFormat?>(null)
    val selectedFormat: StateFlow<VideoFormat?> = _selectedFormat.asStateFlow()

    sealed class ExtractionState {
        data object Idle : ExtractionState()
        data object Extracting : ExtractionState()
        data class Success(val m3u8Url: String, val referer: String, val title: String?) : ExtractionState()
        data class Error(val message: String) : ExtractionState()
    }

    private val _extractionState = MutableStateFlow<ExtractionState>(ExtractionState.Idle)
    val extractionState: StateFlow<ExtractionState> = _extractionState.asStateFlow()

    private val _videoQueryResult = MutableStateFlow<VideoQueryResult?>(null)
    val videoQueryResult: StateFlow<VideoQueryResult?> = _videoQueryResult.asStateFlow()

    internal val downloadJobs = mutableMapOf<String, Job>()

    fun installedBrowsers(): List<String> = BrowserDetection.installedBrowsers()

    internal val mergers = java.util.concurrent.ConcurrentHashMap<String, MediaMerger>()

    // Whether merge selection mode is on.
    private val _mergeSelectMode = MutableStateFlow(false)
    val mergeSelectMode: StateFlow<Boolean> = _mergeSelectMode.asStateFlow()

    // IDs of download items chosen for merging.
    private val _mergeSelection = MutableStateFlow<List<String>>(emptyList())
    val mergeSelection: StateFlow<List<String>> = _mergeSelection.asStateFlow()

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
                problemReporter.send(key, getLicenseManager().getDeviceId(), note)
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
        // Saved under a literal key, while the initial value is read through
        // AppSettings.KEY_ORGANIZE_BY_DOMAIN.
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
    private fun mergeSourceFile(item: DownloadItem): java.io.File? {
        // Returns null for any state other than Completed, a missing path, or a path that is not a
        // regular file, such as a directory or a deleted file.
        val done = item.state as? DownloadState.Completed ?: return null
        val path = done.filePath ?: return null
        val file = java.io.File(path)
        return if (file.isFile) file else null
    }

    /** Toggles a completed download in or out of the merge selection. */
    fun toggleMergeSelection(id: String) {
        val item = _downloads.value.find { it.id == id } ?: return
        // Only completed, file-backed items can be merged; already-selected ones can always be deselected.
        if (id !in _mergeSelection.value && mergeSourceFile(item) == null) return
        _mergeSelection.update { it.toggleMergeSelection(id) }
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
            status = "merge",
            isMerge = true,
            processingCompleteTimestamp = System.currentTimeMillis(),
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
        val job = scope.launch { runMergeJob(merger, sources, dir, merged) }
        downloadJobs[merged.id] = job
    }

}
