/*
 * Turns a license-state flow into a boolean flow, and each collection collects the upstream again
 * through TrialDayOneCollector.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrialDayOneFlow(private val upstream: Flow<LicenseState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TrialDayOneCollector(collector))
    }
}
