/*
 * Mirrors the state of one merge job into the view model's downloads list and reports its outcome
 * to analytics. Each emitted state replaces the state of the entry whose id matches mergeItem, and
 * other entries stay unchanged. Completed and Error states also send a tracking event that carries
 * the number of merged files.
 */
package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState

import java.io.File

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MergeProgressCollector(
    private val viewModel: MainViewModel,
    private val files: List<File>,
    private val mergeItem: DownloadItem
) : FlowCollector<DownloadState> {
    override suspend fun emit(value: DownloadState) {
        // update may run this lambda more than once if the list changes concurrently, so the
        // mapping must stay free of side effects.
        viewModel._downloads.update { list ->
            list.map {
                if (it.id == mergeItem.id) {
                    if (value is DownloadState.Completed) {
                        // On completion the file name becomes the output file's name, for example
                        // "merged.mp4".
                        it.copy(fileName = File(value.filePath).name, state = value)
                    } else {
                        it.copy(state = value)
                    }
                } else it
            }
        }
        if (value is DownloadState.Completed) {
            AmplitudeService.track("merge_completed", mapOf("count" to files.size))
        } else if (value is DownloadState.Error) {
            AmplitudeService.track("merge_failed", mapOf("count" to files.size, "code" to value.code?.name))
        }
    }
}
