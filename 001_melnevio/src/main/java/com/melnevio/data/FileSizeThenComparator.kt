package com.melnevio.data

import com.melnevio.domain.VideoFormat

class FileSizeThenComparator(
    private val previousComparator: Comparator<VideoFormat>
) : Comparator<VideoFormat> {

    private fun sizeKey(fileSize: String?): Double {
        // Keeps digits and dots only, so "12.5MiB" becomes 12.5 and units are ignored.
        val numericPart = fileSize?.filter { it.isDigit() || it == '.' }
        // Null, empty or unparsable sizes such as "1.2.3" fall back to 0.0, sorting last.
        return numericPart?.toDoubleOrNull() ?: 0.0
    }

    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Larger sizes come first, but only when the previous comparator ties.
        return if (previousCompare != 0) previousCompare else compareValues(sizeKey(b.fileSize), sizeKey(a.fileSize))
    }
}
