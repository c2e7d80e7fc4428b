package com.melnevio.presentation

import com.melnevio.data.MediaMerger
import com.melnevio.domain.DownloadItem
import java.io.File

// Runs one merge of the selected part files: feeds `files` to `merger` and
// pipes every merge update through MergeProgressCollector. Removes its own `mergers`/
// `downloadJobs` entry in `finally`, whether the merge finished or failed.
internal suspend fun MainViewModel.runMerge(
    merger: MediaMerger,
    files: List<File>,
    outputDir: File?,
    item: DownloadItem,
) {
    // A null outputDir throws here, yet the finally block still removes the tracking entries.
    try {
        merger.merge(files, outputDir!!).collect(MergeProgressCollector(this, files, item))
    } finally {
        // Remove from tracking when done
        mergers.remove(item.id)
        // Both maps are keyed by item.id, so a later download or merge of the same item starts
        // untracked.
        downloadJobs.remove(item.id)
    }
}
