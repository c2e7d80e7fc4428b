package com.melnevio.presentation

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.Downloader

// Runs one regular download: collects every progress update via
// DownloadStateCollector.
internal suspend fun MainViewModel.runDownload(
    downloader: Downloader,
    options: DownloadOptions,
    item: DownloadItem,
) {
    // Collection suspends until the downloader's flow completes or the caller's job is cancelled.
    downloader.download(options).collect(DownloadStateCollector(this, item))
}
