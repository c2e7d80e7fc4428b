package com.melnevio.data

/**
 * What we learned about a downloaded media file: its duration and the
 * signatures of its video and audio streams. [streamLayout] is the full
 * per-stream shape (video codec+res and each audio stream's codec+language).
 */
data class MediaInfo(
    val durationMs: Long?,
    val videoSignature: String?,
    val audioSignature: String?,
    val streamLayout: String? = null,
)
