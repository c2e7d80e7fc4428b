package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.YtDlpOnedir

/**
 * Makes sure the onedir yt-dlp install exists for the bundled yt-dlp path.
 */
suspend fun ensureYtDlpInstalled() {
    // Builds a downloader only to read the bundled binary's path.
    val bin = YtDlpDownloader().bundledYtDlpPath()
    YtDlpOnedir.ensureInstalledForBundle(bin)
}
