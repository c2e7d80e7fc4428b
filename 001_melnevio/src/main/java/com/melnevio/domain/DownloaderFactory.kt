package com.melnevio.domain

/**
 * Factory to create platform-specific Downloader instances.
 */
interface DownloaderFactory {
    /**
     * Each call yields a new platform-specific Downloader instance.
     */
    fun create(): Downloader
}
