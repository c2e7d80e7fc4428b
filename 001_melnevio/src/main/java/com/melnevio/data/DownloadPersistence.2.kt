package com.melnevio.data

import java.io.File

/**
 * Looks for a downloaded media file that matches [fileName] in [dirs] and returns
 * its absolute path. Only non-empty files modified at or after [notBeforeEpochMs]
 * are accepted.
 */
internal fun findCompletedFileForRestore(
    fileName: String?,
    dirs: List<File>,
    notBeforeEpochMs: Long = 0L
): String? {
    if (fileName.isNullOrBlank()) return null
    // Strip a trailing `.f<format>` suffix (e.g. `.f299-1`) to recover the media base name.
    val fMarker = Regex("\\.f[\\w-]+$")
    // Removing the suffix only from the end keeps a name like "clip.f299-1" matching "clip.mp4"
    // while leaving inner dots intact.
    val stripped = fileName.replace(fMarker, "")
    // Try both the raw and the path-sanitized variant of each name.
    val bases = linkedSetOf(stripped, fileName)
        .flatMap { listOf(it, sanitizeFileNameForDisk(it)) }
        .filter { it.isNotBlank() }
        .distinct()
    val exts = listOf(
        "mp4",
        "mkv",
        "webm",
        "m4a",
        "m4v",
        "mp3",
        "ts",
        "mov",
        "flv",
        "aac",
        "opus",
        "avi",
        "flac",
        "wav",
        "3gp"
    )
    // Search order is directory, then base name, then extension, so the first directory holding
    // any match wins.
    for (dir in dirs) {
        if (!dir.isDirectory) continue
        for (base in bases) {
            for (ext in exts) {
                val f = File(dir, "$base.$ext")
                // Zero-length files count as unfinished and are skipped.
                if (!f.isFile || f.length() <= 0L) continue
                if (f.lastModified() < notBeforeEpochMs) continue
                return f.absolutePath
            }
        }
    }
    return null
}

/**
 * Names without any of these characters come back unchanged, which the distinct() on the bases
 * collapses.
 */
internal fun sanitizeFileNameForDisk(name: String): String {
    // Replace characters not allowed in file names with their full-width look-alikes.
    return name
        .replace("/", "／")
        .replace("\\", "＼")
        .replace(":", "：")
        .replace("*", "＊")
        .replace("?", "？")
        .replace("\"", "＂")
        .replace("<", "＜")
        .replace(">", "＞")
        .replace("|", "｜")
}
