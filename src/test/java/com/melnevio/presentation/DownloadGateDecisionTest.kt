/*
 * Tests two functions. decideDownloadGate maps a LicenseState, the number of running downloads and
 * whether to record a trial use onto a GateDecision. decideTrialRecordOutcome maps a trial record
 * reply onto a TrialRecordDecision.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.license.TrialResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DownloadGateDecisionTest {

    /**
     * Two downloads left and one concurrent slot, so a single running download fills the slot.
     */
    private val trial = LicenseState(status = LicenseStatus.TRIAL_ACTIVE, trialDownloadsRemaining = 2, trialMaxConcurrent = 1)

    @Test
    fun `Pro is allowed whatever is running`() {
        assertEquals(GateDecision.AllowPro, decideDownloadGate(LicenseState(LicenseStatus.VALID, "K"), 5, true))
        // A stored key not yet checked counts as Pro.
        assertEquals(GateDecision.AllowPro, decideDownloadGate(LicenseState(LicenseStatus.UNKNOWN, "K"), 5, true))
    }

    @Test
    fun `an expired trial or a spent day blocks for good`() {
        assertEquals(
            GateDecision.Block("trial_expired", retryable = false),
            decideDownloadGate(LicenseState(LicenseStatus.TRIAL_EXPIRED), 0, true),
        )
        val dailyLimit = GateDecision.Block("daily_limit", retryable = false)
        // With no downloads left and the slot also taken, daily_limit is reported rather than
        // concurrent_limit.
        assertEquals(dailyLimit, decideDownloadGate(trial.copy(trialDownloadsRemaining = 0), 1, true))
        // No licence and no trial answer: nothing is allowed.
        assertEquals(dailyLimit, decideDownloadGate(LicenseState(LicenseStatus.NETWORK_ERROR), 0, true))
    }

    @Test
    fun `a trial download waits for a free slot, then is recorded`() {
        // A full slot gives a retryable block. With the slot free, the third argument decides
        // whether the use is recorded first or allowed without a record.
        assertEquals(GateDecision.Block("concurrent_limit", retryable = true), decideDownloadGate(trial, 1, true))
        assertEquals(GateDecision.RecordThenAllow, decideDownloadGate(trial, 0, true))
        assertEquals(GateDecision.AllowWithoutRecord, decideDownloadGate(trial, 0, false))
    }

    @Test
    fun `the record reply decides the start, success first`() {
        // Success decides the outcome even when dailyLimitReached is also set.
        assertEquals(TrialRecordDecision.Recorded, decideTrialRecordOutcome(TrialResponse(true, dailyLimitReached = true)))
        assertEquals(TrialRecordDecision.BlockedExpired, decideTrialRecordOutcome(TrialResponse(false, trialExpired = true)))
        assertEquals(TrialRecordDecision.BlockedDailyLimit, decideTrialRecordOutcome(TrialResponse(false, dailyLimitReached = true)))
        // NetworkFail carries the reply's error text.
        assertEquals(TrialRecordDecision.NetworkFail("Network error"), decideTrialRecordOutcome(TrialResponse(false, error = "Network error")))
    }
}
