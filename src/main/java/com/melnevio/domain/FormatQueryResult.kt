package com.melnevio.domain

/** Format query result */
sealed interface FormatQueryResult {
    /**
     * Carries no data; represents an in-flight query.
     */
    data object Loading : FormatQueryResult
    data class Success(
        val formats: List<VideoFormat>,
        val title: String? = null,
        /** Whether the media is a live stream. */
        val isLive: Boolean = false,
        /** Absolute URL of the video thumbnail, null if absent. */
        val thumbnailUrl: String? = null,
    ) : FormatQueryResult
    /**
     * The code is optional, so callers must handle a message without a classified cause.
     */
    data class Error(val message: String, val code: DownloadErrorCode? = null) : FormatQueryResult
}
