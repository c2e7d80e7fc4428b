package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Chained comparator that orders by height (resolution), descending,
 * when the previous comparator considers both formats equal.
 */
class ParseFormatsFromJsonHeightComparator(
    private val previousComparator: Comparator<VideoFormat>
) : Comparator<VideoFormat> {

    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Only when the previous comparator ties does height decide; b before a gives descending
        // height, largest first.
        return if (previousCompare != 0) previousCompare else compareValues(b.height, a.height)
    }
}
