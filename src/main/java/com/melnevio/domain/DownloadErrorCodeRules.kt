/*
 * Defines two policies over DownloadErrorCode: whether a failure ends the retry chain at once, and
 * whether it is permanent. Both codes that stop the chain, RATE_LIMITED and DISK_FULL, are also
 * permanent.
 */
package com.melnevio.domain

/**
 * この失敗でリトライチェーンを即座に打ち切るべきか。
 * レート制限とディスク不足が該当する。
 */
val DownloadErrorCode.stopsRetryChain: Boolean
    get() = this == DownloadErrorCode.RATE_LIMITED || this == DownloadErrorCode.DISK_FULL

/**
 * リトライしても直らない（恒久的エラー）コードか。
 */
fun DownloadErrorCode.isPermanent(): Boolean = when (this) {
    // This when has no else branch, so adding a new enum constant fails compilation until it is
    // placed in one of the two groups.
    DownloadErrorCode.ACCESS_FORBIDDEN,
    DownloadErrorCode.LOGIN_REQUIRED,
    DownloadErrorCode.PRIVATE_VIDEO,
    DownloadErrorCode.NO_FORMATS,
    DownloadErrorCode.YTDLP_NOT_FOUND,
    DownloadErrorCode.COOKIE_ACCESS,
    DownloadErrorCode.COOKIE_ACCESS_SAFARI,
    DownloadErrorCode.BROWSER_RUNNING,
    DownloadErrorCode.CANCELED,
    DownloadErrorCode.RECORDING_TOO_SHORT,
    DownloadErrorCode.DISK_FULL,
    DownloadErrorCode.RATE_LIMITED,
    DownloadErrorCode.MERGE_INCOMPATIBLE,
    DownloadErrorCode.MERGE_FAILED,
    -> true

    DownloadErrorCode.DOWNLOAD_FAILED,
    DownloadErrorCode.INTERRUPTED_RESTART,
    DownloadErrorCode.QUERY_TIMEOUT,
    DownloadErrorCode.QUERY_FAILED,
    DownloadErrorCode.RECORDING_FILE_MISSING,
    -> false
}
