/*
 * Checks the free functions that turn a yt-dlp failure text into a DownloadErrorCode and that
 * decide whether a postprocessing failure is down to disk space. The cases pin down the null
 * fallback, which code wins when markers mix, and how free and downloaded bytes are compared.
 */
package com.melnevio.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DownloadErrorClassifierTest {

    @Test
    fun `yt-dlp error text maps to its error code`() {
        assertEquals(DownloadErrorCode.DOWNLOAD_FAILED, classifyDownloadFailure(null))
        assertEquals(DownloadErrorCode.ACCESS_FORBIDDEN, classifyDownloadFailure("ERROR: HTTP Error 403: Forbidden"))
        assertEquals(DownloadErrorCode.DISK_FULL, classifyDownloadFailure("OSError: no space left on device"))
        assertEquals(DownloadErrorCode.DOWNLOAD_FAILED, classifyDownloadFailure("ERROR: something odd"))
    }

    @Test
    fun `rate limiting wins over 403 and disk space`() {
        // The text holds a 403, a 429 and a disk-full marker at once, and only RATE_LIMITED is
        // accepted.
        assertEquals(
            DownloadErrorCode.RATE_LIMITED,
            classifyDownloadFailure("HTTP Error 403 ... HTTP Error 429: Too Many Requests ... No space left on device"),
        )
    }

    @Test
    fun `postprocessing disk failure needs less free space than the download`() {
        // Free 400 below downloaded 500 counts as a disk failure, but 500 against 500 does not, so
        // the comparison is strict; 0 against 0 is not a disk failure either.
        assertTrue(isPostprocessingDiskFailure("Conversion failed!", freeBytes = 400, downloadedBytes = 500))
        assertFalse(isPostprocessingDiskFailure("Conversion failed!", freeBytes = 500, downloadedBytes = 500))
        assertFalse(isPostprocessingDiskFailure("Conversion failed!", freeBytes = 0, downloadedBytes = 0))
    }
}
