/*
 * Tracks running remux processes together with the files each one writes, so that they can all be
 * killed and their files deleted when the app exits. It also holds URL helpers, the child-process
 * CA setup and the result and plan types. killActiveRemuxes sets the shared volatile shuttingDown
 * flag before it reads activeRemuxes. isShuttingDown exposes that flag until resetShutdownState
 * clears it.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

// This file shows part of the YtDlpDownloader class: its companion helpers for stopping live remuxes,
// URL checks, process environment setup and file cleanup, plus the download result and streamlink plan types.
// Members used here but declared in other parts of the class:
//   private fun parseM3u8FromContent_gIAlu_s(content: String, pageUrl: String): Any?
//   private fun remuxTsToMp4(source: File, dest: File, partBoundaries: List<Long>? = null, stopOnExit: Boolean = false): Boolean
//   private fun isMacOS(): Boolean
//   private fun isWindows(): Boolean
// Companion properties used here but declared in other parts of the class:
//   SYSTEM_CA_BUNDLE, YOUTUBE_DOMAINS, STREAMING_EXTENSIONS
class YtDlpDownloader : Downloader {

    companion object {
        /** True once [killActiveRemuxes] has begun; cleared by [resetShutdownState]. */
        @Volatile
        private var shuttingDown = false

        fun isShuttingDown(): Boolean = shuttingDown

        /** Clear a pending shutdown. */
        fun resetShutdownState() {
            shuttingDown = false
        }

        /**
         * Kill every active remux, wait for each process to exit and delete all of its files.
         */
        fun killActiveRemuxes() {
            // Set before the snapshot.
            shuttingDown = true
            // Copying the entries with toList gives a fixed list, so removals made by the loop
            // below, or by other threads, do not disturb the iteration.
            val items = activeRemuxes.entries.toList()
            if (items.isEmpty()) return
            // Phase 1: destroy every process.
            for ((process, _) in items) {
                // Every process is destroyed before any wait begins, so all of them shut down at
                // the same time. The total wait is then about the slowest exit rather than the sum
                // of all exits.
                runCatching { process.destroyForcibly() }
            }
            // Phase 2: wait for each to actually exit, then delete ALL of that remux's files,
            // retrying the delete a few times.
            for ((process, files) in items) {
                // Each wait is capped at five seconds and any error is swallowed, so deletion is
                // still attempted even if a process has not exited.
                runCatching { process.waitFor(5, TimeUnit.SECONDS) }
                for (file in files) deleteWithRetry(file, attempts = 3, pauseMs = 500)
                activeRemuxes.remove(process)
                // The message names only the first file, and reports a leftover if that file still
                // exists after the delete retries.
                DebugLog.log(
                    "yt-dlp",
                    "remux stopped at app exit: ${files.first().name}" +
                        if (files.first().exists()) " (leftover could not be deleted)" else "",
                )
            }
        }

        /** Delete [f], retrying a few times with a pause in between. */
        private fun deleteWithRetry(f: File, attempts: Int, pauseMs: Long) {
            // The loop stops early once the file is gone or a delete succeeds. It sleeps only
            // between attempts, so three attempts with 500 ms pauses sleep at most 1000 ms.
            repeat(attempts) {
                if (!f.exists()) return
                if (runCatching { f.delete() }.getOrDefault(false)) return
                if (it < attempts - 1) runCatching { Thread.sleep(pauseMs) }
            }
        }

        /**
         * Set `SSL_CERT_FILE` to the OS CA bundle on a ProcessBuilder unless it is already set.
         * Returns the builder.
         */
        private fun ProcessBuilder.withSystemCa(): ProcessBuilder {
            // When no system bundle is known, the builder is returned unchanged.
            val ca = SYSTEM_CA_BUNDLE ?: return this
            val env = environment()
            // A non-blank inherited value is kept, while a blank value counts as unset and is
            // replaced.
            if (env["SSL_CERT_FILE"].isNullOrBlank()) env["SSL_CERT_FILE"] = ca
            return this
        }

        /**
         * Check if URL is a YouTube URL
         */
        private fun isYouTube(url: String): Boolean {
            val lowerUrl = url.lowercase()
            // This is a plain substring test, so a listed domain anywhere in the URL, including
            // the query, counts as a match.
            return YOUTUBE_DOMAINS.any { lowerUrl.contains(it) }
        }

        /** Check if URL is a streaming manifest that needs remux */
        fun isStreamingUrl(url: String): Boolean {
            val lowerUrl = url.lowercase().split("?").first()
            return STREAMING_EXTENSIONS.any { lowerUrl.endsWith(it) }
        }

        /** URL-encode `+` in the query part of the URL */
        fun encodeUrlSpecialChars(url: String): String {
            // With limit 2, only the first "?" splits the URL, and a URL without "?" is returned
            // as is. For example, "p+q?a=x+y" becomes "p+q?a=x%2By", leaving the path untouched.
            val parts = url.split("?", limit = 2)
            if (parts.size != 2) return url
            val base = parts[0]
            val query = parts[1]
                .replace("+", "%2B")
            return "$base?$query"
        }

        internal fun log(message: String) {
            println(message)
        }

        private fun captureError(error: String, url: String? = null, exception: Exception? = null) {
            // The url and the exception message are appended only when they are non-null.
            log("[captureError] $error${url?.let { " | url=$it" } ?: ""}${exception?.let { " | ex=${it.message}" } ?: ""}")
        }

        // Processes currently running remux.
        private val activeRemuxes = ConcurrentHashMap<Process, List<File>>()
    }

    internal data class DownloadResult(
        val success: Boolean,
        val outputPath: String?,
        val errorMessage: String?,
        val errorDetail: String? = null,
        /** True if download was cancelled by user (not a failure) */
        val userStopped: Boolean = false,
        /** Optional structured error code */
        val errorCode: DownloadErrorCode? = null,
    )

    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    private data class StreamlinkPlan(
        val command: List<String>,
        val outputPath: String,
    )
}
