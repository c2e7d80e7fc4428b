/*
 * For each emitted list of watched channels, saves the list through the view model and then
 * recomputes the visible watches, in that order.
 */
package com.melnevio.presentation

import com.melnevio.domain.WatchedChannel

import kotlinx.coroutines.flow.FlowCollector

internal class WatchesCollector(private val viewModel: MainViewModel) : FlowCollector<List<WatchedChannel>> {
    override suspend fun emit(value: List<WatchedChannel>) {
        viewModel.saveWatches(value)
        viewModel.recomputeVisibleWatches()
    }
}
