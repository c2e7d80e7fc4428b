/*
 * Holds the shared setup for running yt-dlp-style downloads: private records describe a planned
 * streamlink command, a download's outcome (success, output path, error text and code, user stop)
 * and a remux result. The companion holds stateless helpers that sort URLs as YouTube or streaming
 * manifests and escape `+` in queries. It also holds one process registry, created lazily and
 * shared by every instance, and a helper that points a subprocess at a system CA bundle.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import java.io.File

/**
 * Implementation of the [Downloader] interface using yt-dlp.
 */
class YtDlpDownloader : Downloader {

    private data class StreamlinkPlan(
        val command: List<String>,
        val outputPath: String
    )

    private data class DownloadResult(
        val success: Boolean,
        val outputPath: String?,
        val errorMessage: String?,
        val errorDetail: String? = null,
        val userStopped: Boolean = false,
        val errorCode: DownloadErrorCode? = null
    )

    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    companion object {
        /**
         * Output encoding arguments so the subprocess output can be read back as UTF-8.
         */
        internal val OUTPUT_ENCODING_ARGS = listOf("--encoding", "utf-8")

        /**
         * System CA bundle path, if one exists on this machine.
         */
        private val systemCaBundle: String? by lazy {
            // Paths are checked in list order and the first existing file wins; the lookup runs
            // once, and the log line appears only when a file is found.
            listOf("/etc/pki/tls/certs/ca-bundle.crt", "/etc/ssl/certs/ca-certificates.crt")
                .firstOrNull { path -> File(path).isFile }
                ?.also { log("[withSystemCa] resolved: $it") }
        }

        // Points SSL_CERT_FILE at the system CA bundle unless it is already set.
        private fun ProcessBuilder.withSystemCa(): ProcessBuilder {
            // With no bundle found, the builder is returned untouched.
            val ca = systemCaBundle ?: return this
            val env = environment()
            // A non-blank SSL_CERT_FILE already present is kept, while a blank one is replaced.
            if (env["SSL_CERT_FILE"].isNullOrBlank()) env["SSL_CERT_FILE"] = ca
            return this
        }

        /**
         * Substrings that mark a URL as a YouTube URL.
         */
        private val YOUTUBE_DOMAINS = listOf("youtube.com", "youtu.be")

        private fun isYouTube(url: String): Boolean {
            val lower = url.lowercase()
            return YOUTUBE_DOMAINS.any { lower.contains(it) }
        }

        private val STREAMING_EXTENSIONS = listOf(".m3u8", ".mpd")

        /**
         * Returns true if the URL is a streaming manifest (e.g. HLS `.m3u8` or DASH
         * `.mpd`). Trailing query strings are tolerated.
         */
        fun isStreamingUrl(url: String): Boolean {
            val lower = url.lowercase().split("?").first()
            return STREAMING_EXTENSIONS.any { lower.endsWith(it) }
        }

        /**
         * Encodes `+` in the query string as `%2B`.
         */
        fun encodeUrlSpecialChars(url: String): String {
            val qIndex = url.indexOf("?")
            if (qIndex == -1) return url
            val base = url.substring(0, qIndex)
            // Only the query is rewritten, so "p+q?a=b+c" becomes "p+q?a=b%2Bc".
            val query = url.substring(qIndex + 1).replace("+", "%2B")
            return "$base?$query"
        }

        private val liveProcessRegistry: LiveProcessRegistry by lazy {
            LiveProcessRegistry()
        }

        private fun log(message: String) {
            println(message)
        }

        private fun captureError(error: String, url: String? = null, exception: Exception? = null) {
            // For example, captureError("boom", "u") logs "[captureError] boom | url=u".
            val urlInfo = if (url != null) " | url=$url" else ""
            val exInfo = if (exception != null) " | ex=${exception.message}" else ""
            log("[captureError] $error$urlInfo$exInfo")
        }
    }
}
