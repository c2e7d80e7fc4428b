package com.melnevio.data

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.abs

private const val TS_PACKET = 188
private const val TS_SYNC: Byte = 0x47
private const val MAX_RESYNCS = 64

/** "video=29.9s audio=10.0s" from scan PTS span. Mismatch at ≥ [STREAM_SPAN_MISMATCH_SECONDS]. */
const val STREAM_SPAN_MISMATCH_SECONDS = 10.0
const val PART_END_MISMATCH_SECONDS = 10.0

// PTS steps (90 kHz ticks) between consecutive PES of one kind that count as a jump.
private const val PTS_FORWARD_JUMP = 900_000L // 10s
private const val PTS_BACKWARD_JUMP = 450_000L // 5s

/**
 * Finds a packet start by requiring three sync bytes one packet apart; a lone 0x47 is common
 * inside payload data.
 */
private fun findTsSync(buf: ByteArray, len: Int, from: Int = 0): Int {
    var i = from
    while (i + TS_PACKET * 2 < len) {
        if (buf[i] == TS_SYNC && buf[i + TS_PACKET] == TS_SYNC &&
            buf[i + TS_PACKET * 2] == TS_SYNC
        ) {
            return i
        }
        i++
    }
    // Buffers shorter than three packets cannot pass the triple check, so a single sync byte at
    // from is accepted as long as one full packet fits.
    return if (len - from >= TS_PACKET && buf[from] == TS_SYNC) from else -1
}

private fun readPts(buf: ByteArray, pes: Int, end: Int): Long? {
    if (pes + 14 > end) return null
    // PTS_DTS_flags are the top two bits of the second flag byte; bit 0x2 set means a PTS is
    // present (0b10 or 0b11).
    val flags = (buf[pes + 7].toInt() and 0xC0) shr 6
    if (flags and 0x2 == 0) return null

    val p = pes + 9
    val b0 = buf[p].toLong() and 0xFF
    val b1 = buf[p + 1].toLong() and 0xFF
    val b2 = buf[p + 2].toLong() and 0xFF
    val b3 = buf[p + 3].toLong() and 0xFF
    val b4 = buf[p + 4].toLong() and 0xFF

    // The 33-bit PTS is split 3+15+15 bits with a marker bit after each group, which the shifts
    // drop.
    val high = (b0 shr 1) and 0x7
    return (high shl 30) or
        (b1 shl 22) or
        ((b2 shr 1) shl 15) or
        (b3 shl 7) or
        (b4 shr 1)
}

/**
 * Walks [buf] in 188-byte TS packets and emits one callback per PES start.
 * Stops when a sync break cannot be resynced or after [MAX_RESYNCS] resyncs.
 * Returns the offset where the walk stopped, or -1 if no TS sync was found.
 */
fun forEachPes(
    buf: ByteArray,
    len: Int,
    onPes: (sid: Int, pts: Long?) -> Unit,
): Int {
    var i = findTsSync(buf, len)
    if (i < 0) return -1
    var resyncs = 0

    while (i + TS_PACKET <= len) {
        if (buf[i] != TS_SYNC) {
            // Bounds how many corrupt regions are skipped before giving up on the rest of the
            // buffer.
            if (++resyncs > MAX_RESYNCS) break
            val next = findTsSync(buf, len, i + 1)
            if (next < 0) break
            i = next
            continue
        }

        val pusi = (buf[i + 1].toInt() and 0x40) != 0
        val afc = (buf[i + 3].toInt() shr 4) and 0x3
        // PES starts are only looked for in packets that begin a payload and carry one; afc 0 is
        // reserved and 2 means adaptation field only.
        if (pusi && afc != 0 && afc != 0x2) {
            var payload = i + 4
            if (afc == 0x3) {
                // The first byte after the header is the adaptation field length, so the payload
                // begins after that byte plus its length.
                payload += 1 + (buf[i + 4].toInt() and 0xFF) // adaptation field
            }
            val end = i + TS_PACKET
            // Needs the 00 00 01 start code and the stream id byte inside this packet before
            // reporting a PES.
            if (payload + 4 <= end &&
                buf[payload] == 0.toByte() &&
                buf[payload + 1] == 0.toByte() &&
                buf[payload + 2] == 1.toByte()
            ) {
                onPes(buf[payload + 3].toInt() and 0xFF, readPts(buf, payload, end))
            }
        }
        i += TS_PACKET
    }
    // Stops at the first offset without a whole packet left, so the caller can tell where
    // unconsumed bytes begin.
    return i
}

private fun isVideoSid(sid: Int) = sid in 0xE0..0xEF
private fun isAudioSid(sid: Int) = sid in 0xC0..0xDF

fun scanTs(buf: ByteArray, len: Int = buf.size): TsScan {
    var vPackets = 0
    var aPackets = 0
    var firstVideo: Long? = null
    var lastVideo: Long? = null
    var firstAudio: Long? = null
    var lastAudio: Long? = null

    val offset = forEachPes(buf, len) { sid, pts ->
        when {
            isVideoSid(sid) -> {
                vPackets++
                if (pts != null) {
                    if (firstVideo == null) firstVideo = pts
                    lastVideo = pts
                }
            }
            isAudioSid(sid) -> {
                aPackets++
                if (pts != null) {
                    if (firstAudio == null) firstAudio = pts
                    lastAudio = pts
                }
            }
        }
    }
    // No sync found means the buffer is not TS; all counts and PTS stay empty.
    if (offset < 0) return TsScan()

    return TsScan(vPackets, aPackets, firstVideo, lastVideo, firstAudio, lastAudio)
}

fun formatStreamSpans(video: Double?, audio: Double?): String {
    fun formatSpan(seconds: Double?): String =
        if (seconds != null) "%.1fs".format(Locale.ROOT, seconds) else "none"

    val mismatch = when {
        // Audio with no video counts as a mismatch once the audio alone spans the threshold.
        audio != null && video == null ->
            audio >= STREAM_SPAN_MISMATCH_SECONDS
        video != null && audio != null ->
            abs(video - audio) >= STREAM_SPAN_MISMATCH_SECONDS
        else -> false
    }
    return buildString {
        append("video=${formatSpan(video)} ")
        append("audio=${formatSpan(audio)}")
        if (mismatch) append(" MISMATCH")
    }
}

/**
 * Span in seconds between two PES PTS readings; handles 33-bit wrap.
 * Returns null when either reading is missing.
 */
fun ptsSpanSeconds(first: Long?, last: Long?): Double? {
    if (first == null || last == null) return null
    val wrap33 = 1L shl 33
    // A smaller last value is taken as one wrap: first=2^33-90000, last=90000 gives 180000 ticks,
    // 2.0s.
    val ticks = if (last >= first) last - first else last + wrap33 - first
    return ticks / 90_000.0
}

/**
 * True if the live capture ended normally: ffmpeg exited with 0, or it was
 * stopped because of a video stall and not by the user.
 */
fun liveEndedNormally(exitCode: Int, videoStallStopped: Boolean, userStopped: Boolean): Boolean =
    exitCode == 0 || (videoStallStopped && !userStopped)

/**
 * Decides whether the parts should be remuxed: some part before the last must
 * end with video and audio apart (checked on its last [tailBytes]), and no part
 * may contain a PTS jump.
 */
fun decidePartsRemux(
    ts: File,
    boundaries: List<Long>,
    tailBytes: Int = 8 * 1024 * 1024,
): PartsDecision {
    if (boundaries.isEmpty()) return PartsDecision(false, "no seams")
    val size = ts.length()
    // Boundaries become half-open parts: size 100 with seam 40 gives [0,40) and [40,100).
    val edges = listOf(0L) + boundaries + size
    val parts = edges.zipWithNext()

    // The last part is left out here, since only seams between parts are checked for video and
    // audio ending apart.
    val mismatchedIdx = parts.dropLast(1).indexOfFirst { (s, e) ->
        partEndMismatch(ts, s, e, tailBytes)
    }
    if (mismatchedIdx < 0) return PartsDecision(false, "seams aligned")

    for ((idx, bounds) in parts.withIndex()) {
        val (s, e) = bounds
        // A PTS jump inside any part, the last one included, vetoes the remux even when a seam is
        // mismatched.
        if (partHasPtsJump(ts, s, e)) {
            return PartsDecision(false, "pts jump inside part ${idx + 1}")
        }
    }
    return PartsDecision(
        true,
        "part ${mismatchedIdx + 1} ends with video/audio apart",
    )
}

// --- file helpers ---

private fun File.readRange(from: Long, len: Int): ByteArray =
    RandomAccessFile(this, "r").use { raf ->
        val buf = ByteArray(len)
        raf.seek(from)
        var got = 0
        while (got < len) {
            val r = raf.read(buf, got, len - got)
            if (r < 0) break
            got += r
        }
        // A short read at end of file returns only the bytes actually read.
        if (got == len) buf else buf.copyOf(got)
    }

/**
 * True when the tail of the part ends with video and audio PTS at least 10s apart,
 * or only one stream is present and it spans at least [PART_END_MISMATCH_SECONDS].
 * An unreadable tail counts as no mismatch.
 */
private fun partEndMismatch(f: File, start: Long, end: Long, tailBytes: Int): Boolean {
    // Reads at most tailBytes, never before the part start, so the scan sees only the part's end.
    val from = maxOf(start, end - tailBytes)
    val buf = runCatching { f.readRange(from, (end - from).toInt()) }.getOrNull() ?: return false
    val scan = scanTs(buf, buf.size)
    val limit = 900_000L // 10s at 90 kHz
    val lv = scan.lastVideoPts
    val la = scan.lastAudioPts
    return when {
        lv != null && la != null -> abs(lv - la) >= limit
        // With one stream present, its own span across the tail stands in for the missing
        // counterpart.
        lv == null && la != null -> (ptsSpanSeconds(scan.firstAudioPts, la) ?: 0.0) >= PART_END_MISMATCH_SECONDS
        lv != null && la == null -> (ptsSpanSeconds(scan.firstVideoPts, lv) ?: 0.0) >= PART_END_MISMATCH_SECONDS
        else -> false
    }
}

/**
 * Streams [start, end) in chunks and returns true if the video or audio PTS
 * moves forward by more than [PTS_FORWARD_JUMP] or backward by more than
 * [PTS_BACKWARD_JUMP] between consecutive PES of the same kind.
 */
private fun partHasPtsJump(f: File, start: Long, end: Long): Boolean {
    val chunk = 4 * 1024 * 1024
    var lastVideo: Long? = null
    var lastAudio: Long? = null
    var jump = false
    var pos = start
    var carry = ByteArray(0) // unconsumed bytes left over from the previous chunk
    RandomAccessFile(f, "r").use { raf ->
        val buf = ByteArray(chunk)
        while (pos < end && !jump) {
            // Each read is capped at the part end, so PES from the next part never count here.
            val want = minOf(chunk.toLong(), (end - pos)).toInt()
            raf.seek(pos)
            var got = 0
            while (got < want) {
                val r = raf.read(buf, got, want - got)
                if (r < 0) break
                got += r
            }
            if (got <= 0) break
            pos += got
            // Prepending the carry rejoins a packet split across two reads.
            val data = if (carry.isEmpty()) buf.copyOf(got) else carry + buf.copyOf(got)
            val consumed = forEachPes(data, data.size) { sid, pts ->
                if (pts == null || jump) return@forEachPes
                val prev = when {
                    isVideoSid(sid) -> lastVideo
                    isAudioSid(sid) -> lastAudio
                    else -> return@forEachPes
                }
                // Jumps are judged only against the previous PTS of the same kind, so video and
                // audio interleaving never triggers one.
                if (prev != null && (pts - prev > PTS_FORWARD_JUMP || prev - pts > PTS_BACKWARD_JUMP)) {
                    jump = true
                }
                if (isVideoSid(sid)) lastVideo = pts else lastAudio = pts
            }
            // Carry the bytes after the last complete packet into the next chunk;
            // drop them if they are too large to be just a packet remainder.
            carry = if (consumed in 0 until data.size) data.copyOfRange(consumed, data.size) else ByteArray(0)
            // A carry above four packets means the walk stopped on a sync break, not a split
            // packet, and those bytes are dropped.
            if (carry.size > TS_PACKET * 4) carry = ByteArray(0)
        }
    }
    return jump
}
