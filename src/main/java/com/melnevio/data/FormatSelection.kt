package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Returns the format, if any, that should be used for [downloadUrl].
 *
 * - `watch` and `scheduled` sources never get a format.
 * - For any other source, a [selected] format is returned only when [queriedUrl]
 *   matches [downloadUrl] (ignoring surrounding whitespace).
 */
internal fun formatForDownload(
    source: String,
    downloadUrl: String,
    selected: VideoFormat?,
    queriedUrl: String?
): VideoFormat? {
    if (source == "watch" || source == "scheduled") return null
    if (selected == null || queriedUrl == null) return null
    // Only the exact queried URL gets the selection, so a format chosen for one URL never leaks to
    // another.
    return if (downloadUrl.trim() == queriedUrl.trim()) selected else null
}
