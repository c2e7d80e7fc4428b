/*
 * Classifies tool output into a DownloadErrorCode by plain substring checks, run in a fixed order
 * where the first match wins. isPostprocessingDiskFailure separately combines a text check with a
 * comparison of free space against the downloaded size.
 */
package com.melnevio.domain

fun classifyDownloadFailure(output: String?): DownloadErrorCode {
    // Null or blank output gives nothing to match, so it falls back to the generic failure.
    if (output.isNullOrBlank()) return DownloadErrorCode.DOWNLOAD_FAILED
    // This runs before the 403 check, so output that names both codes becomes RATE_LIMITED.
    if (isRateLimited(output)) return DownloadErrorCode.RATE_LIMITED
    if (
        output.contains("HTTP Error 403") ||
        output.contains("403 Forbidden") ||
        output.contains("HTTP_CODE=403")
    ) {
        return DownloadErrorCode.ACCESS_FORBIDDEN
    }
    if (output.contains("No space left on device", ignoreCase = true)) {
        return DownloadErrorCode.DISK_FULL
    }
    return DownloadErrorCode.DOWNLOAD_FAILED
}

/** 出力が HTTP 429（レート制限）を示しているか。 */
fun isRateLimited(output: String?): Boolean {
    if (output.isNullOrBlank()) return false
    return output.contains("HTTP Error 429") ||
        output.contains("429 Too Many Requests") ||
        output.contains("Too Many Requests") ||
        output.contains("HTTP_CODE=429")
}

/**
 * ダウンロード済みだが**変換/エンコード(Postprocessing)**の書き出しで容量不足になったケース。
 * 出力が Postprocessing / Conversion failed に触れており、
 * 空き容量(freeBytes)がダウンロード済みファイルサイズ(downloadedBytes)より小さい場合に真とする。
 */
fun isPostprocessingDiskFailure(
    output: String?,
    freeBytes: Long,
    downloadedBytes: Long,
): Boolean {
    if (output.isNullOrBlank() || downloadedBytes <= 0L) return false
    val mentionsPostprocessing =
        output.contains("Postprocessing") || output.contains("Conversion failed")
    // For example, 500 free bytes against 800 downloaded gives true, while equal sizes give false.
    return mentionsPostprocessing && freeBytes < downloadedBytes
}
