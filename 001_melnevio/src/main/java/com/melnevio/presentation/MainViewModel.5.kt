package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.KeyValueStore
import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.rememberOutputDir
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.stopsRetryChain
import com.melnevio.i18n.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    private val downloaderFactory: DownloaderFactory,
    private val settings: KeyValueStore,
    private val scope: CoroutineScope
) {
    /**
     * The flag is read once when the view model is built. A settings failure falls back to false.
     */
    private val _organizeByChannel = MutableStateFlow(loadBoolSetting("organize_by_channel", false))

    fun setOrganizeByChannel(enabled: Boolean) {
        _organizeByChannel.value = enabled
        saveBoolSetting("organize_by_channel", enabled)
    }

    /** Known output directories, stored one per line in settings. */
    private fun loadKnownOutputDirs(): List<String> =
        runCatching {
            // Entries are separated by newlines and blank lines are dropped. An unreadable setting
            // yields an empty list rather than an error.
            settings.get("known_output_dirs", "")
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
        val updated = known.rememberOutputDir(dir, MAX_KNOWN_OUTPUT_DIRS)
        // The list is written only when rememberOutputDir actually changed it, which avoids a
        // settings write on every download.
        if (updated == known) return
        runCatching { settings.put("known_output_dirs", updated.joinToString("\n")) }
    }

    private val _autoQueryEnabled = MutableStateFlow(false)

    fun setAutoQueryEnabled(enabled: Boolean) {
        _autoQueryEnabled.value = enabled
    }

    /**
     * The browser is read at construction and defaults to chrome when the setting is missing or
     * unreadable.
     */
    private val _preferredBrowser = MutableStateFlow(loadPreferredBrowser())

    private val _cookieNudgeVisible = MutableStateFlow(false)

    private val _formatQueryResult = MutableStateFlow<FormatQueryResult?>(null)

    private val _selectedFormat = MutableStateFlow<VideoFormat?>(null)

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

    // Unified query state
    private val _videoQueryResult = MutableStateFlow<VideoQueryResult?>(null)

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
    private var lastQueryUrl: String = ""

    private var queryVideoJob: Job? = null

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
                    videoTitle = formatResult.title,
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
                    "audio_only" to format.isAudioOnly
                )
            )
        }
    }

    fun isExtractableSite(url: String): Boolean {
        // A new downloader is made for every call, and none is taken from the factory.
        val downloader = YtDlpDownloader()
        return downloader.isExtractableSite(url)
    }

    companion object {
        /**
         * rememberOutputDir receives this cap, so the stored list never holds more than 30
         * directories.
         */
        private const val MAX_KNOWN_OUTPUT_DIRS = 30
    }
}
