package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.DebugLog
import com.melnevio.data.LiveResolution
import com.melnevio.data.formatForDownload
import com.melnevio.data.isDirectMediaUrl
import com.melnevio.data.liveChannelName
import com.melnevio.data.resolveDownloadOutputDir
import com.melnevio.data.resolveLiveSource
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchedChannel
import com.melnevio.license.LicenseManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val licenseManager: LicenseManager,
    private val downloaderFactory: DownloaderFactory,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private val downloaders = mutableMapOf<String, Downloader>()
    private val downloadJobs = mutableMapOf<String, Job>()
    internal val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    internal val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
    private val _downloadDir = MutableStateFlow("")
    private val _maxRetries = MutableStateFlow(0)
    private val _organizeByDomain = MutableStateFlow(false)
    private val _organizeByChannel = MutableStateFlow(false)
    private val _preferredBrowser = MutableStateFlow("")
    private val _videoQueryResult = MutableStateFlow<VideoQueryResult>(VideoQueryResult.Idle)

    private val _selectedFormat = MutableStateFlow<VideoFormat?>(null)

    private suspend fun finishStartDownload(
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
            format?.isVideoOnly == true,
            format?.isAudioOnly == true,
            format?.hasAudio == true,
            tentativeIsLive,
            DownloadState.Preparing,
            maxRetries = maxRetriesOverride ?: _maxRetries.value,
            source = source,
            startedAt = System.currentTimeMillis(),
            isPro = licenseManager.licenseState.value.isPro || trialRecordedThisCall,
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

    private sealed class TrialGateResult {
        data class Passed(val trialRecorded: Boolean) : TrialGateResult()
        data class Denied(val blocked: StartOutcome.Blocked) : TrialGateResult()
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
            base = _downloadDir.value,
            domainOrganizer = if (_organizeByDomain.value) extractDomain(item.url) else null,
            channelOrganizer = if (item.isLive && _organizeByChannel.value) liveChannelName(item.url) else null,
        )
        // Missing parent folders are created; an existing directory is left as it is.
        File(outputDir).mkdirs()
        rememberUsedOutputDir(outputDir)

        // Null when the item has no watchId or that watch is no longer listed; then fromPage is
        // false and no cookies file is passed.
        val watch = item.watchId?.let { id -> _watches.value.firstOrNull { it.id == id } }

        val options = DownloadOptions(
            url = item.url,
            outputDir = outputDir,
            fileName = item.fileName,
            referer = item.referer,
            formatId = item.formatId,
            formatIsVideoOnly = item.isVideoOnly,
            formatIsAudioOnly = item.isAudioOnly,
            formatHasAudio = item.formatHasAudio,
            cookiesFromBrowser = _preferredBrowser.value,
            isLive = item.isLive,
            fromPage = watch != null,
            cookiesFile = watch?.sessionFilePath,
        )

        DebugLog.log(
            TAG,
            "startDownloadJob: id=${item.id} url=${DebugLog.brief(item.url, 200)} " +
                "fileName=${DebugLog.brief(item.fileName, 120)} referer=${DebugLog.brief(item.referer, 200)} " +
                "browser=${_preferredBrowser.value} outputDir=$outputDir",
        )

        // Each emitted state replaces the item's state in the list, matched by id; other items are
        // left untouched.
        val job = scope.launch {
            downloader.start(options)
                .collect { state ->
                    DebugLog.log(
                        TAG,
                        "state: id=${item.id} status=${state::class.simpleName} " +
                            "progress=${state.progress}" +
                            "${if (state is DownloadState.Error) " error=${state.message.lineSequence().lastOrNull(String::isNotEmpty)}" else ""}",
                    )

                    when (state) {
                        is DownloadState.Completed -> {
                            _downloads.update { list ->
                                list.map {
                                    if (it.id == item.id) it.copy(state = state) else it
                                }
                            }
                            // finishDownload runs after the Completed state is stored in the list.
                            finishDownload(item.id)
                            // Whole seconds, truncated: 90500 ms elapsed gives 90.
                            val duration = (System.currentTimeMillis() - item.startedAt) / 1000
                            AmplitudeService.track("download_completed", mapOf(
                                "site" to extractDomain(item.url),
                                "duration_sec" to duration,
                                "source" to item.source,
                            ))
                        }
                        is DownloadState.Error -> {
                            _downloads.update { list ->
                                list.map {
                                    if (it.id == item.id) it.copy(state = state) else it
                                }
                            }
                            finishDownload(item.id)
                        }
                        else -> {
                            _downloads.update { list ->
                                list.map {
                                    if (it.id == item.id) it.copy(state = state) else it
                                }
                            }
                        }
                    }
                }
        }
        downloadJobs[item.id] = job

        // The live ticker starts only for items that ended up live, including those confirmed by
        // the probe.
        if (item.isLive) startLiveTicker(item.id)
    }

}
