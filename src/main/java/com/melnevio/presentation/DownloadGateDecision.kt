package com.melnevio.presentation

import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.license.TrialResponse

/**
 * Resolve the gate for a new download.
 *
 * `recordTrial=false` lets the download proceed without recording it against
 * the trial counter. Pass `true` in the normal path.
 */
fun decideDownloadGate(
    state: LicenseState,
    activeCount: Int,
    recordTrial: Boolean,
): GateDecision {
    // PRO is always allowed.
    if (state.isPro) return GateDecision.AllowPro

    // Trial expired wins over the remaining checks.
    if (state.status == LicenseStatus.TRIAL_EXPIRED) {
        // Not retryable: waiting will not reopen an expired trial.
        return GateDecision.Block(reason = "trial_expired", retryable = false)
    }

    // No downloads left.
    if (!state.canDownload) {
        // Checked before the concurrent limit, so a spent quota reports daily_limit even when
        // slots are busy.
        return GateDecision.Block(reason = "daily_limit", retryable = false)
    }

    // Concurrent limit.
    if (activeCount >= state.trialMaxConcurrent) {
        // Retryable because a slot frees once an active download finishes; equal counts as full,
        // so a limit of 1 blocks while one runs.
        return GateDecision.Block(reason = "concurrent_limit", retryable = true)
    }

    return if (!recordTrial) GateDecision.AllowWithoutRecord else GateDecision.RecordThenAllow
}

/**
 * Map a raw record response back to a decision for the caller.
 */
fun decideTrialRecordOutcome(response: TrialResponse): TrialRecordDecision = when {
    // Success is checked first, so it wins even if a limit flag is also set.
    response.success -> TrialRecordDecision.Recorded
    response.trialExpired -> TrialRecordDecision.BlockedExpired
    response.dailyLimitReached -> TrialRecordDecision.BlockedDailyLimit
    else -> TrialRecordDecision.NetworkFail(response.error)
}
