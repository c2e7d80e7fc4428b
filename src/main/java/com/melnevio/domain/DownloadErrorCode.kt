package com.melnevio.domain

enum class DownloadErrorCode {
    CANCELED,
    INTERRUPTED_RESTART,
    DOWNLOAD_FAILED,
    YTDLP_NOT_FOUND,
    COOKIE_ACCESS,
    COOKIE_ACCESS_SAFARI,
    BROWSER_RUNNING,

    // クエリ・メタデータ取得時のエラー
    // LOGIN_REQUIRED: ログインが必要
    LOGIN_REQUIRED,
    // PRIVATE_VIDEO: 非公開動画
    PRIVATE_VIDEO,
    // NO_FORMATS: 扱えるフォーマットがない
    NO_FORMATS,
    /**
     * Marks a timeout during query or metadata fetch, kept distinct from QUERY_FAILED so it can be
     * retried.
     */
    QUERY_TIMEOUT,
    QUERY_FAILED,

    // 録画のエラー
    // RECORDING_FILE_MISSING: 録画ファイルが見つからない
    RECORDING_FILE_MISSING,
    // RECORDING_TOO_SHORT: 録画が短すぎる
    RECORDING_TOO_SHORT,

    // マージ失敗: 形式が非互換
    MERGE_INCOMPATIBLE,
    // マージ失敗: その他
    MERGE_FAILED,

    // HTTP 403（アクセス拒否）
    ACCESS_FORBIDDEN,

    // ストレージの空き容量が足りず書き込みに失敗
    DISK_FULL,

    // HTTP 429（レート制限）。即座に打ち切って再試行しない
    RATE_LIMITED,
}
