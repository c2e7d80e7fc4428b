package com.melnevio.data

import java.io.File
import java.io.RandomAccessFile

// Incremental watcher over a growing MPEG-TS file: each check() reads only the
// newly appended bytes (at most [maxReadBytes] from the end of the file), scans
// them, tracks the first and last video/audio PTS and feeds the scan to the
// stall detector.
class LiveTsMonitor(
    private val file: File,
    private val detector: VideoStallDetector = VideoStallDetector(),
    private val maxReadBytes: Int = 4 * 1024 * 1024,
) {
    // First PTS values come from the earliest scan that saw them; last PTS values
    // follow the newest scan.
    var firstVideoPts: Long? = null
        private set
    var lastVideoPts: Long? = null
        private set
    var firstAudioPts: Long? = null
        private set
    var lastAudioPts: Long? = null
        private set
    var lastScan: TsScan = TsScan()
        private set
    private var offset = 0L

    /**
     * Read straight from the detector on each access.
     */
    val audioOnlyStreak: Int get() = detector.audioOnlyStreak

    // Reads newly appended bytes and returns the stall detector's verdict;
    // false when the file is unreadable, has not grown, or less than one
    // packet was read.
    fun check(): Boolean {
        // An unreadable length counts as 0, so check() returns false without touching offset.
        val length = runCatching { file.length() }.getOrDefault(0L)
        if (length <= offset) return false
        // Once more than maxReadBytes are pending, only the last maxReadBytes are read and older
        // bytes are skipped; e.g. offset 0 and length 10 MiB with a 4 MiB cap gives from 6 MiB,
        // size 4 MiB.
        val from = if (length - offset > maxReadBytes) length - maxReadBytes else offset
        // The toInt() cannot overflow because size never exceeds maxReadBytes.
        val size = (length - from).toInt()
        val bytes = ByteArray(size)
        val read = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                var got = 0
                while (got < size) {
                    val count = raf.read(bytes, got, size - got)
                    if (count < 0) break
                    got += count
                }
                got
            }
        }.getOrDefault(0)
        // A short or failed read leaves offset, the PTS values and the detector unchanged, so the
        // same bytes are tried again next time.
        if (read < 188) return false
        // Continue after the last complete packet.
        offset = from + (read - read % 188)
        val scan = scanTs(bytes, read)
        lastScan = scan
        // First values are set once and never overwritten; last values move with each scan that
        // saw that medium.
        scan.firstVideoPts?.let { if (firstVideoPts == null) firstVideoPts = it }
        scan.lastVideoPts?.let { lastVideoPts = it }
        scan.firstAudioPts?.let { if (firstAudioPts == null) firstAudioPts = it }
        scan.lastAudioPts?.let { lastAudioPts = it }
        return detector.observe(scan)
    }

    // Recorded seconds per medium from PTS deltas, or null when that medium was
    // not observed.
    fun videoSeconds(): Double? = span(firstVideoPts, lastVideoPts)
    /**
     * Null unless both the first and last audio PTS were seen.
     */
    fun audioSeconds(): Double? = span(firstAudioPts, lastAudioPts)

    private fun span(a: Long?, b: Long?): Double? = ptsSpanSeconds(a, b)
}
