/*
 * Builds on a previous comparator and breaks its ties by height, so taller formats come first.
 */
package com.melnevio.data

import com.melnevio.domain.VideoFormat

class ParseFormatsHeightComparator(
    private val previousComparator: Comparator<VideoFormat>
) : Comparator<VideoFormat> {

    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.height, a.height)
    }
}
