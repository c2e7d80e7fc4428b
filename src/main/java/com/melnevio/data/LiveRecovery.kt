package com.melnevio.data

import java.io.File

// A recoverable recording has at least half a MiB of data and a TS sync byte
// at the start of the first packet and of the next one 188 bytes later.
// Unreadable files are never recoverable.
const val MIN_LIVE_RECORDING_BYTES: Long = 512L * 1024L
private const val HIDDEN_TEMP_DIR = YtDlpDownloader.HIDDEN_TEMP_DIR_NAME
private const val TS_PACKET_SIZE = 188
private const val TS_SYNC_BYTE = 0x47.toByte()

fun hasEnoughRecordedData(file: File?): Boolean =
    file != null && file.isFile && file.length() >= MIN_LIVE_RECORDING_BYTES

// Name suffixes of files a downloader is still writing.
private val PARTIAL_SUFFIXES = listOf(".part", ".ytdl", ".temp")

fun isRecoverableLiveRecording(file: File): Boolean {
    // Size gate first, so small files are rejected without being opened.
    if (!hasEnoughRecordedData(file)) return false
    val name = file.name.lowercase()
    // Checked after the size gate but before opening, so files still being written are never read.
    if (PARTIAL_SUFFIXES.any { name.endsWith(it) }) return false
    return try {
        file.inputStream().use { stream ->
            val header = ByteArray(TS_PACKET_SIZE + 1)
            // Fewer than 189 bytes from a single read counts as not recoverable.
            if (stream.read(header) < header.size) return false
            header[0] == TS_SYNC_BYTE && header[TS_PACKET_SIZE] == TS_SYNC_BYTE
        }
    } catch (_: Exception) {
        false
    }
}

private const val STALE_TEMP_DIR_MS = 24L * 60L * 60L * 1000L
private const val STALE_RECORDING_DIR_MS = 7L * 24L * 60L * 60L * 1000L

// A dir holding a recoverable recording is kept for 7 days instead of the
// regular 24 h. Pure function of the newest file mtime and now.
fun shouldDeleteStaleTempDir(newestMtimeMs: Long, nowMs: Long, containsRecording: Boolean): Boolean {
    val maxAge = if (containsRecording) STALE_RECORDING_DIR_MS else STALE_TEMP_DIR_MS
    // A dir exactly maxAge old is kept; it must be strictly older.
    return newestMtimeMs < nowMs - maxAge
}

fun containsRecoverableLiveRecording(dir: File): Boolean {
    // A dir that cannot be listed counts as holding no recording.
    return dir.listFiles()?.any { isRecoverableLiveRecording(it) } ?: false
}

// Plan cleanup of `.svd-tmp` work dirs (root `<dir>/.svd-tmp/*` and
// per-subfolder `<dir>/<name>/.svd-tmp/*`) whose newest file is older than
// [modifiedBeforeMs]. Dirs without recoverable recordings are deleted; dirs
// with recordings are handed over for recovery until they pass the extended
// retention. [excludeDirs] holds canonical paths of work dirs to skip.
//
// Only plans: nothing is deleted or moved here.
fun planHiddenTempCleanup(
    outputDirs: List<File>,
    modifiedBeforeMs: Long,
    nowMs: Long,
    excludeDirs: Set<String>,
): HiddenTempCleanupPlan {
    // Both layouts are swept: `<dir>/.svd-tmp/*` and `<dir>/<name>/.svd-tmp/*`.
    val hiddenBaseDirs = outputDirs.flatMap { outputDir ->
        val channelDirs = outputDir.listFiles()
            ?.filter { it.isDirectory && it.name != HIDDEN_TEMP_DIR }
            ?.map { File(it, HIDDEN_TEMP_DIR) }
            ?: emptyList()
        listOf(File(outputDir, HIDDEN_TEMP_DIR)) + channelDirs
    }
    val tempDirs = hiddenBaseDirs
        .flatMap { hiddenBase -> hiddenBase.listFiles()?.filter { it.isDirectory }?.toList() ?: emptyList() }
        .distinctBy { it.canonicalPath }
        .filter { it.canonicalPath !in excludeDirs }

    val recoverFiles = mutableListOf<File>()
    val deletableDirs = mutableListOf<File>()
    for (dir in tempDirs) {
        // An empty dir falls back to its own mtime.
        val newestMtime = dir.walkTopDown()
            .filter { it.isFile }
            .maxOfOrNull { it.lastModified() }
            ?: dir.lastModified()
        // Dirs touched at or after modifiedBeforeMs are left out of the plan entirely.
        if (newestMtime >= modifiedBeforeMs) continue
        // Only direct children are checked for recordings, while the age comes from every nested
        // file.
        val recordings = dir.listFiles()?.filter { isRecoverableLiveRecording(it) }.orEmpty()
        if (recordings.isEmpty()) {
            deletableDirs.add(dir)
        } else if (shouldDeleteStaleTempDir(newestMtime, nowMs, containsRecording = true)) {
            // Past the extended 7-day retention: the dir is reclaimed anyway.
            deletableDirs.add(dir)
        } else {
            // Keep the dir and hand its recordings over for recovery.
            recoverFiles += recordings
        }
    }
    return HiddenTempCleanupPlan(recoverFiles, deletableDirs)
}

// Remuxes [source] into a temp file beside it, then moves the result to
// [finalDest]: a plain rename first, else a copy into a hidden staging file
// beside `finalDest` followed by a rename, so a failed copy never leaves a
// partial file under the final name. Returns true only when the remuxed
// output has landed in `finalDest`; any exception yields false. The remux
// itself is injected.
fun remuxThenPlace(source: File, finalDest: File, remux: (File, File) -> Boolean): Boolean {
    val temp = File(source.parentFile, source.nameWithoutExtension + ".svd-remux.mp4")
    return try {
        temp.delete() // drop any leftover from an earlier run
        if (!remux(source, temp) || !temp.isFile || temp.length() == 0L) return false
        when {
            // A successful rename has already moved temp, so the outer finally finds nothing to
            // delete.
            temp.renameTo(finalDest) -> true
            else -> {
                // Rename failed (e.g. different file systems): copy into a staging
                // file beside `finalDest`, then rename it into place.
                val staging = File(finalDest.parentFile, ".${finalDest.name}.svd-copy")
                try {
                    temp.copyTo(staging, overwrite = true)
                    // When this rename fails the result is false and the finally block removes the
                    // staging file.
                    staging.renameTo(finalDest)
                } finally {
                    staging.delete() // remove the staging file if it is still there
                }
            }
        }
    } catch (_: Exception) {
        false
    } finally {
        // Always remove `temp`; after a successful rename it no longer exists.
        temp.delete()
    }
}

// Moves [dir] to the front of the recent output dirs, drops its duplicates and
// keeps at most [max] entries.
fun rememberOutputDir(dirs: List<String>, dir: String, max: Int): List<String> =
    (listOf(dir) + dirs.filter { it != dir }).take(max)
