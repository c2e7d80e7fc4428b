package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Comparator for VideoFormat sorting: formats with video come first.
 */
class ParseFormatsFromJsonHasVideoComparator : Comparator<VideoFormat> {

    /**
     * Swapped arguments give descending order, so hasVideo true sorts ahead of false.
     */
    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        // Primary: hasVideo status
        return compareValues(b.hasVideo, a.hasVideo)
    }
}
