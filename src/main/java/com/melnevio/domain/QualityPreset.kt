/*
 * Each preset pairs a label with a format selector; slash-separated alternatives are tried in
 * order, falling back from merged video+audio to one combined format.
 */
package com.melnevio.domain

/** Cross-platform quality presets with format specs */
enum class QualityPreset(val displayName: String, val formatSpec: String) {
    BEST("Best Quality", "bestvideo+bestaudio/best"),
    /**
     * Heights are upper bounds, so a 720p-only source still matches this preset.
     */
    HIGH_1080P("1080p", "bestvideo[height<=1080]+bestaudio/best[height<=1080]"),
    MEDIUM_720P("720p", "bestvideo[height<=720]+bestaudio/best[height<=720]"),
    LOW_480P("480p", "bestvideo[height<=480]+bestaudio/best[height<=480]"),
    LOWEST_360P("360p", "bestvideo[height<=360]+bestaudio/best[height<=360]"),
    AUDIO_ONLY("Audio Only (MP3)", "bestaudio/best")
}
