/*
 * Holds one download as an immutable value: URL, format flags, state, retry counters and optional
 * watch fields, most of them defaulted.
 */
package com.melnevio.domain

data class DownloadItem(
    val id: String,
    val url: String,
    val fileName: String?,
    val referer: String?,
    val formatId: String? = null,
    val formatName: String? = null,
    val isVideoOnly: Boolean = false,
    val isAudioOnly: Boolean = false,
    val formatHasAudio: Boolean = false,
    val isLive: Boolean = false,
    val state: DownloadState = DownloadState.Idle,
    val retryCount: Int = 0,
    val maxRetries: Int = 3,
    val source: String = "manual",
    val feedback: String? = null,
    val createdAtEpochMs: Long = 0L,
    val trialRecorded: Boolean = false,
    val watchId: String? = null,
    val watchPart: Int? = null,
    val thumbnailUrl: String? = null
) {
    /**
     * Recomputed on each access; true only in Error with retries left, so with maxRetries 3,
     * retryCount 2 can retry and 3 cannot.
     */
    val canRetry: Boolean get() = state is DownloadState.Error && retryCount < maxRetries
}
