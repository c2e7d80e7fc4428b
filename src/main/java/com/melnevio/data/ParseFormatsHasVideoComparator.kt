/*
 * Comparator that puts formats with video ahead of formats without video.
 */
package com.melnevio.data

import com.melnevio.domain.VideoFormat

class ParseFormatsHasVideoComparator : Comparator<VideoFormat> {

    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        return compareValues(b.hasVideo, a.hasVideo)
    }
}
