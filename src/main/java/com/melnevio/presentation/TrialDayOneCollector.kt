/*
 * Maps each license state to true only when the trial is active with exactly one day remaining,
 * otherwise false, and passes the result downstream.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus

import kotlinx.coroutines.flow.FlowCollector

internal class TrialDayOneCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<LicenseState> {
    override suspend fun emit(value: LicenseState) {
        downstream.emit(value.status == LicenseStatus.TRIAL_ACTIVE && value.trialDaysRemaining == 1)
    }
}
