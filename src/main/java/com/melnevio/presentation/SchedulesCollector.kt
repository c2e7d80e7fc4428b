/*
 * Persists every emitted list of scheduled recordings through the view model, with one save per
 * emission and no filtering or throttling.
 */
package com.melnevio.presentation

import com.melnevio.domain.ScheduledRecording

import kotlinx.coroutines.flow.FlowCollector

internal class SchedulesCollector(private val viewModel: MainViewModel) : FlowCollector<List<ScheduledRecording>> {
    override suspend fun emit(value: List<ScheduledRecording>) {
        viewModel.saveSchedules(value)
    }
}
