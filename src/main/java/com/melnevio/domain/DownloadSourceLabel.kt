/*
 * A closed set of download source labels: each known source is a singleton, and any other source
 * is carried as text.
 */
package com.melnevio.domain

sealed class DownloadSourceLabel {
    data object Extension : DownloadSourceLabel()
    data object Manual : DownloadSourceLabel()
    data object Clipboard : DownloadSourceLabel()
    data object Scheduled : DownloadSourceLabel()
    data object Watch : DownloadSourceLabel()
    data object Merge : DownloadSourceLabel()
    /**
     * Two Raw labels are equal when their wrapped strings are equal.
     */
    data class Raw(val value: String) : DownloadSourceLabel()
}
