package com.melnevio.data

import com.melnevio.domain.DownloaderFactory

/** Default factory; creates a [YtDlpDownloader] for each request. */
val defaultDownloaderFactory: DownloaderFactory = DownloaderFactory {
    // A new instance per call, so downloads never share downloader state.
    YtDlpDownloader()
}
