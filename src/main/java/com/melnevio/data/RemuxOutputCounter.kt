/*
 * Tallies remux tool output lines by case-insensitive substring matches and reports the totals
 * through summary. Both methods lock the instance, so output can be fed from one thread while
 * another thread reads. Up to five error lines and five warning lines are kept as samples.
 */
package com.melnevio.data

class RemuxOutputCounter {
    private var disc = 0
    private var nonMono = 0
    private var demux = 0
    private var noSpace = 0
    private val errors = mutableListOf<String>()
    private val warnings = mutableListOf<String>()

    @Synchronized
    fun add(line: String) {
        val discontinuity = line.contains("timestamp discontinuity", ignoreCase = true)
        val nonMonotonic = line.contains("Non-monotonic", ignoreCase = true)
        if (discontinuity) disc++
        if (nonMonotonic) nonMono++
        if (line.contains("Impossible to open", ignoreCase = true) ||
            line.contains("Error during demuxing", ignoreCase = true) ||
            line.contains("Error retrieving a packet", ignoreCase = true)
        ) demux++
        if (line.contains("No space left", ignoreCase = true) ||
            line.contains("not enough space", ignoreCase = true)
        ) noSpace++
        if (line.contains("error", ignoreCase = true) ||
            line.contains("Impossible", ignoreCase = true) ||
            line.contains("Invalid", ignoreCase = true)
        ) {
            // Error words take precedence, so a discontinuity line that also contains "error" is
            // sampled only as an error.
            if (errors.size < 5) errors.add(line)
        } else if ((discontinuity || nonMonotonic) && warnings.size < 5) {
            warnings.add(line)
        }
    }

    @Synchronized
    fun summary(): RemuxOutputSummary =
        RemuxOutputSummary(
            discontinuity = disc,
            nonMonotonic = nonMono,
            demuxErrors = demux,
            firstLines = (errors + warnings).distinct().take(5),
            noSpace = noSpace
        )
}
