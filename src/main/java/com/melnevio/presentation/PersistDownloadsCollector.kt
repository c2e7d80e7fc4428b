/*
 * Saves each emitted downloads list through the view model.
 */
package com.melnevio.presentation

import com.melnevio.domain.DownloadItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PersistDownloadsCollector(private val viewModel: MainViewModel) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        viewModel.savePersisted(value)
        // The 800 ms pause delays the next emission, so there is at most one save per 800 ms.
        delay(800)
    }
}
