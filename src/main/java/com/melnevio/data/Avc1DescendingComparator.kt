/*
 * Orders video formats so those whose vcodec starts with avc1 come first; a null vcodec counts as
 * not avc1.
 */
package com.melnevio.data

import com.melnevio.domain.VideoFormat

class Avc1DescendingComparator : Comparator<VideoFormat> {
    override fun compare(a: VideoFormat, b: VideoFormat): Int =
        compareValues(b.vcodec?.startsWith("avc1") ?: false, a.vcodec?.startsWith("avc1") ?: false)
}
