/*
 * Describes one downloadable format and turns its flags, height and resolution into display text
 * for a format grid. displayName builds on qualityLabel, adding the extension and an optional
 * size. The three predicates sort formats by their video and audio flags, and AUDIO_EXTRACT is a
 * shared audio-only entry.
 */
package com.melnevio.domain

data class VideoFormat(
    val formatId: String,
    val extension: String,
    val resolution: String,
    val fileSize: String?,
    val note: String,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val height: Int = 0,
    val fps: Int? = null,
    val vcodec: String? = null,
    val acodec: String? = null
) {
    /** "1080p" / "720p" / "Audio" — compact label for the format grid. */
    val qualityLabel: String
        get() = when {
            !hasVideo && hasAudio -> "Audio"
            // Height defaults to 0, so a format with an unknown height falls through to parsing
            // resolution.
            height > 0 -> "${height}p"
            resolution.contains("x") -> {
                // Digits after the first "x" are used, so "1920x1080" gives "1080p", while "x"
                // with no digits after it falls back to the raw resolution.
                val h = resolution.substringAfter("x").takeWhile { it.isDigit() }
                if (h.isNotEmpty()) "${h}p" else resolution
            }
            else -> resolution
        }

    /** Display name with quality label and file size. */
    val displayName: String
        get() {
            val q = qualityLabel
            val size = fileSize?.let { " ~$it" } ?: ""
            return when {
                // Audio-only formats always show "mp3", whatever their extension.
                !hasVideo && hasAudio -> "🎵 Audio (mp3)$size"
                else -> "$q ($extension)$size"
            }
        }

    fun isAudioOnly(): Boolean = !hasVideo && hasAudio
    fun isVideoOnly(): Boolean = hasVideo && !hasAudio
    fun isCombined(): Boolean = hasVideo && hasAudio

    companion object {
        /** Synthetic "Extract audio" entry. */
        val AUDIO_EXTRACT = VideoFormat(
            formatId = "bestaudio/best",
            extension = "mp3",
            resolution = "audio",
            fileSize = null,
            note = "Extract audio",
            hasVideo = false,
            hasAudio = true
        )
    }
}
