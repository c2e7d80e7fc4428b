package com.melnevio.domain

import kotlinx.coroutines.flow.Flow

/**
 * Platform-agnostic downloader interface.
 *
 * Implementations emit the same DownloadState flow for UI consistency.
 */
interface Downloader {

    /**
     * Start a download based on the given options.
     * Returns a Flow of state updates (Preparing, Downloading, Converting, Merging, Completed, Error).
     * The flow completes when download finishes or errors.
     */
    fun download(options: DownloadOptions): Flow<DownloadState>

    /**
     * Cancel an ongoing download.
     */
    fun cancel()

    /**
     * Probe whether [url] serves a LIVE / HLS stream that is currently
     * broadcasting. [referer] is an optional Referer for the request.
     *
     * Default returns false so implementations without a real probe keep the
     * inert default UI.
     */
    suspend fun probeIsLive(url: String, referer: String? = null): Boolean = false

    /**
     * Distinguish the offline cases from actual non-LIVE content so the UI can
     * decide whether the Download gate is disabled.
     */
    suspend fun probeLiveStatus(url: String, referer: String? = null): LiveProbeStatus {
        // Fallback for implementations without a real probe.
        return LiveProbeStatus.UNKNOWN
    }

    /**
     * Scan output dirs for interrupted live recordings and finalize them.
     * Returns the recovered file paths. Default returns empty.
     */
    suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> = emptyList()

    /**
     * Query available formats for a URL.
     * Returns list of VideoFormat or an error message.
     *
     * @param url Media URL to query formats for.
     * @param browser Optional browser name whose cookies may be used for the query.
     */
    suspend fun queryFormats(url: String, browser: String? = null): FormatQueryResult =
        FormatQueryResult.Error("이 다운로더는 포맷 조회를 지원하지 않습니다.")

    /** cURL tab — optional M3U8 extraction hook. Default: unsupported. */
    suspend fun extractM3u8FromPage(
        pageUrl: String,
        browser: String = "chrome",
    ): Result<ExtractionResult> = Result.failure(
        UnsupportedOperationException("이 다운로더는 m3u8 추출을 지원하지 않습니다.")
    )
}
