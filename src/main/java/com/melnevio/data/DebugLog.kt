package com.melnevio.data

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Tiny append-only debug logger. Writes to:
 *   - standard out
 *   - the platform user data dir as `svd-debug.log`
 *     - macOS: ~/Library/Logs/SVD/svd-debug.log
 *     - Windows: ~/AppData/Local/SVD/svd-debug.log
 *     - Fallback: ~/.svd/svd-debug.log
 */
object DebugLog {
    private val logFile: File by lazy {
        // os.name is expected to be set by the JVM; Linux and other systems take the ~/.svd
        // branch.
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home") ?: "."
        val dir =
            when {
                os.contains("mac") -> File(home, "Library/Logs/SVD")
                os.contains("windows") -> File(home, "AppData/Local/SVD")
                else -> File(home, ".svd")
            }
        // mkdirs failure is not checked here; write errors are later swallowed in log.
        dir.mkdirs()
        File(dir, "svd-debug.log")
    }

    /**
     * SimpleDateFormat is not thread-safe; its only use is inside the synchronized log method.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    val path: String get() = logFile.absolutePath

    /**
     * Synchronized so rollover and append from several threads cannot interleave or lose a rename.
     */
    @Synchronized
    fun log(tag: String, message: String) {
        val ts = timeFormat.format(Date())
        val line = "[$ts] [$tag] $message"
        println(line)
        try {
            // Roll over at 5 MB to keep the file size bounded.
            if (logFile.exists() && logFile.length() > 5L * 1024 * 1024) {
                val backup = File(logFile.parentFile, "svd-debug.1.log")
                if (backup.exists()) backup.delete()
                logFile.renameTo(backup)
            }
            // Opened in append mode and closed per line, so each entry reaches the file even if
            // the app dies.
            PrintWriter(FileWriter(logFile, Charsets.UTF_8, true)).use { it.println(line) }
        } catch (_: Exception) {
            // Best-effort. If we can't write to the log file we still have stdout.
        }
    }

    /** Shortens a string to its head and tail plus its length for log readability; safe on null/empty inputs. */
    fun brief(value: String?, maxLen: Int = 120): String {
        if (value == null) return "<null>"
        if (value.isEmpty()) return "<empty>"
        if (value.length <= maxLen) return value
        // With maxLen 120 head is 57: 57 chars, "...(Nb)...", 57 chars; the marker means the
        // output can run slightly over maxLen.
        val head = (maxLen - 5) / 2
        return value.take(head) + "..." + "(${value.length}b)" + "..." +
            value.takeLast(head)
    }

    /**
     * Logs a process transcript as a single entry with embedded newlines.
     *
     * Lines beyond [maxLines] are sampled (first half + last half with an
     * elision marker) so long output doesn't drown the log.
     */
    fun logProcessOutput(tag: String, header: String, lines: List<String>, maxLines: Int = 60) {
        val sb = StringBuilder()
        sb.appendLine(header)
        if (lines.size <= maxLines) {
            for (l in lines) sb.appendLine("  | $l")
        } else {
            // With maxLines 60 and 100 lines: first 30, a "40 lines omitted" marker, last 30.
            val head = maxLines / 2
            val tail = maxLines - head
            for (l in lines.take(head)) sb.appendLine("  | $l")
            sb.appendLine("  | ... (${lines.size - maxLines} lines omitted) ...")
            for (l in lines.takeLast(tail)) sb.appendLine("  | $l")
        }
        // trimEnd drops the final newline added by appendLine.
        log(tag, sb.toString().trimEnd())
    }
}
