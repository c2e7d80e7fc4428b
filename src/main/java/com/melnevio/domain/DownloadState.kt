/*
 * Models each stage of a download as a sealed state, so a when expression over it must cover every
 * case; each stage carries its own progress or result data.
 */
package com.melnevio.domain

sealed interface DownloadState {
    data object Idle : DownloadState
    data object Preparing : DownloadState
    /**
     * Every field except progress has a default, so this state can be built from progress alone.
     */
    data class Downloading(
        val progress: Float,
        val speed: String = "",
        val eta: String = "",
        val fileName: String? = null,
        val isLive: Boolean = false,
        val elapsedSeconds: Long? = null
    ) : DownloadState
    data class Converting(val progress: Float) : DownloadState
    data class Merging(
        val progress: Float,
        val remainingSeconds: Long? = null
    ) : DownloadState

    data class Completed(
        val filePath: String,
        val qualityRatio: Double? = null
    ) : DownloadState

    /**
     * hasMeaningfulDetail reports whether detail adds anything beyond message.
     */
    data class Error(
        val message: String,
        val detail: String? = null,
        val code: DownloadErrorCode? = null
    ) : DownloadState

    companion object {
        const val INCOMPLETE_RATIO = 0.7
    }
}
