package com.melnevio.domain

/**
 * Factory to create platform-specific Downloader instances.
 */
fun interface DownloaderFactory {
    /**
     * Each call yields a new platform-specific Downloader instance.
     */
    fun create(): Downloader
}
