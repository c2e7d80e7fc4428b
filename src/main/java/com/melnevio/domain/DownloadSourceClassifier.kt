/*
 * Maps a raw download source string to a label, keeping unknown strings verbatim.
 */
package com.melnevio.domain

fun classifyDownloadSource(source: String): DownloadSourceLabel {
    // Matching is exact and case-sensitive: "query" gives Manual, but "Manual" gives
    // Raw("Manual").
    return when (source) {
        "extension" -> DownloadSourceLabel.Extension
        "manual", "query" -> DownloadSourceLabel.Manual
        "clipboard" -> DownloadSourceLabel.Clipboard
        "scheduled" -> DownloadSourceLabel.Scheduled
        "watch" -> DownloadSourceLabel.Watch
        "merge" -> DownloadSourceLabel.Merge
        else -> DownloadSourceLabel.Raw(source)
    }
}
