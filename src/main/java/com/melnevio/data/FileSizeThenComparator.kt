/*
 * Breaks ties left by an earlier comparator using file size, largest first, after sizeKey turns
 * size strings into scaled numbers.
 */
package com.melnevio.data

import com.melnevio.domain.VideoFormat

internal fun sizeKey(fileSize: String?): Double {
    // Keeps digits and dots, scaled by the unit's last K/M/G/T letter, so "12.5MiB" becomes
    // 12.5 * 1024^2.
    val numericPart = fileSize?.filter { it.isDigit() || it == '.' }
    // With no K/M/G/T letter, indexOf(' ') is -1, so the exponent is 0 and the scale is 1. For
    // example, "3K" gives 3 * 1024^1.
    val scale = Math.pow(1024.0, "KMGT".indexOf(fileSize?.uppercase()?.lastOrNull { it in "KMGT" } ?: ' ') + 1.0)
    return (numericPart?.toDoubleOrNull() ?: 0.0) * scale
}

class FileSizeThenComparator(
    private val previousComparator: Comparator<VideoFormat>
) : Comparator<VideoFormat> {

    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Putting b before a makes larger sizes sort first; a null or unparsable size scores 0 and
        // sorts last.
        return if (previousCompare != 0) previousCompare else compareValues(sizeKey(b.fileSize), sizeKey(a.fileSize))
    }
}
