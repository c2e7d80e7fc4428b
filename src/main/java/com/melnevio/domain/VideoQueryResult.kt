package com.melnevio.domain

/**
 * Результат запроса форматов видео либо извлечения ссылки на поток.
 */
sealed interface VideoQueryResult {
    /**
     * Запрос ещё выполняется: идёт получение форматов или извлечение видео.
     */
    fun isLoading(): Boolean = this is QueryingFormats || this is ExtractingVideo

    /**
     * QueryingFormats and ExtractingVideo are the only states for which isLoading() is true, so
     * any new in-progress state must be added there too.
     */
    data object QueryingFormats : VideoQueryResult
    data object ExtractingVideo : VideoQueryResult

    /**
     * Список доступных форматов для выбора вручную. [title]/[isLive]/[thumbnailUrl]
     * описывают видео, [queriedUrl] — запрошенный URL.
     */
    data class Formats(
        val formats: List<VideoFormat>,
        val title: String? = null,
        val isLive: Boolean = false,
        val queriedUrl: String? = null,
        val thumbnailUrl: String? = null,
    ) : VideoQueryResult

    /** Извлечённая ссылка на поток и referer для её загрузки. */
    data class Extracted(
        val m3u8Url: String,
        val referer: String,
        val title: String?,
        val thumbnailUrl: String? = null,
    ) : VideoQueryResult

    /**
     * Ссылка указывает прямо на медиа-файл, извлечение URL не понадобилось.
     */
    data object DirectStream : VideoQueryResult

    /**
     * The code is optional and is left null when no DownloadErrorCode applies; the message is
     * always present.
     */
    data class Error(
        val message: String,
        val code: DownloadErrorCode? = null,
    ) : VideoQueryResult

    /**
     * Cancelled is a separate outcome from Error, and isLoading() is false for it.
     */
    data object Cancelled : VideoQueryResult
}
