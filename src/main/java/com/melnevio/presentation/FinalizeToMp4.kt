/*
 * Converts the recording at tsPath to MP4, returning the call's result, or null if it throws
 * anything.
 */
package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader

suspend fun finalizeToMp4(tsPath: String): String? = try {
    YtDlpDownloader().finalizeRecordingToMp4(tsPath)
} catch (_: Throwable) { null }
