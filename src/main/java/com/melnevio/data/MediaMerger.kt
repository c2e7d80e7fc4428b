package com.melnevio.data

import com.melnevio.domain.DownloadState
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Implementations report progress through the returned flow; cancel stops an active merge.
 */
interface MediaMerger {
    /** Merges [files] into a single output in [outputDir], emitting progress. */
    fun merge(files: List<File>, outputDir: File): Flow<DownloadState>

    /** Cancels an in-flight merge. */
    fun cancel()
}
