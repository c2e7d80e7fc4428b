/*
 * Counts of remux output problems, plus up to five sample lines.
 */
package com.melnevio.data

data class RemuxOutputSummary(
    val discontinuity: Int,
    val nonMonotonic: Int,
    val demuxErrors: Int,
    val firstLines: List<String>,
    val noSpace: Int = 0
)
