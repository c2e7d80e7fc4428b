package com.melnevio.presentation

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.license.LicenseManager
import com.melnevio.license.LicenseState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(
    private val licenseManager: LicenseManager,
    private val analytics: (String, Map<String, Any>) -> Unit,
) {

    // ── Downloads ─────────────────────────────────────────────────────────────

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    /**
     * There is no replay, so errors emitted while nobody collects are not seen by later
     * collectors.
     */
    private val _downloadError = MutableSharedFlow<DownloadError>()

    /**
     * Try to start a download through the trial gate.
     * Returns the gate's [StartOutcome.Blocked] when the download is denied; otherwise
     * hands off to [finishStartDownload] and returns its outcome.
     *
     * @param knownIsLive null when it is unknown whether the source is live.
     * @param recordTrial false to skip recording a trial slot.
     * @param maxRetriesOverride If non-null, overrides the default max retry count.
     * @param suppressUiError If true, skip emitting error to downloadError SharedFlow.
     * @param watchId passed on to [finishStartDownload].
     */
    private suspend fun tryStartDownload(
        url: String,
        fileName: String,
        referer: String,
        source: String = "manual",
        knownIsLive: Boolean? = null,
        recordTrial: Boolean = true,
        maxRetriesOverride: Int? = null,
        suppressUiError: Boolean = false,
        watchId: String? = null,
     ): StartOutcome {
        // ── Trial gate ─────────────────────────────────────────────────────────
        when (val gate = runTrialGate(source, suppressUiError, recordTrial)) {
            is TrialGateResult.Denied -> return gate.blocked
            is TrialGateResult.Passed -> {
                // Only reached after the gate passes. trialRecorded tells the next step whether a
                // slot was actually consumed.
                return finishStartDownload(
                    url,
                    fileName,
                    referer,
                    source,
                    knownIsLive,
                    maxRetriesOverride,
                    gate.trialRecorded,
                    watchId,
                )
            }
        }
    }

    /**
     * Runs the trial quota/limit gate for [tryStartDownload] and, on success,
     * returns a [TrialGateResult.Passed] describing whether a trial slot was
     * consumed. On failure returns [TrialGateResult.Denied] carrying the
     * pre-computed [StartOutcome] to return unchanged. Performs the SharedFlow
     * emits, hook/analytics invocation, and licence-recording for each path.
     *
     * Active downloads are counted from the current `_downloads` list.
     */
    private suspend fun runTrialGate(
        source: String,
        suppressUiError: Boolean,
        recordTrial: Boolean,
    ): TrialGateResult {
        // License state and active count are read once, so the gate decides on a single snapshot
        // even if either flow changes during the suspending emits below.
        val licenseState: LicenseState = licenseManager.licenseState.value
        // Only Downloading and Preparing items count against the concurrent limit. Queued, paused
        // or finished items never hold a slot.
        val activeDownloads = _downloads.value.count {
            it.state is DownloadState.Downloading || it.state is DownloadState.Preparing
        }

        val gate = decideDownloadGate(licenseState, activeDownloads, recordTrial)
        if (gate == GateDecision.AllowPro) {
            return TrialGateResult.Passed(trialRecorded = false)
        }

        // Without a record, nothing is written to the licence, and finishStartDownload is told no
        // trial slot was used.
        if (gate == GateDecision.AllowWithoutRecord) {
            return TrialGateResult.Passed(trialRecorded = false)
        }

        if (gate is GateDecision.Block) {
            // A reason not listed here emits and reports nothing, but the start is still denied
            // with that reason.
            when (gate.reason) {
                "concurrent_limit" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(
                            DownloadError.ConcurrentLimitReached(licenseState.trialMaxConcurrent),
                        )
                        // The upgrade hook is tied to the visible error. Suppressed callers
                        // trigger neither.
                        fireUpgradeHook(UpgradeHookTrigger.ConcurrentLimit(licenseState.trialMaxConcurrent))
                    }
                }

                "trial_expired" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.TrialExpired)
                    }
                    // Analytics for an expired trial fire even when UI errors are suppressed, so
                    // silent callers are still counted.
                    analytics("trial_expired_block", mapOf("source" to source))
                }

                "daily_limit" -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.DailyLimitReached)
                        fireUpgradeHook(UpgradeHookTrigger.DailyLimit)
                    }
                    analytics("daily_limit_reached", mapOf("source" to source))
                }
            }
            // Retryability comes from the gate decision, so each block reason sets whether a
            // caller may try again later.
            return TrialGateResult.Denied(
                StartOutcome.Blocked(retryable = gate.retryable, reason = gate.reason),
            )
        }

        // RecordThenAllow: within trial headroom — record and start.
        if (gate == GateDecision.RecordThenAllow) {
            // The trial slot is recorded on the licence side before the download starts. The
            // response, not the earlier gate decision, decides whether the start goes ahead.
            val response = licenseManager.recordTrialDownload()
            return when (val outcome = decideTrialRecordOutcome(response)) {
                TrialRecordDecision.Recorded -> {
                    TrialGateResult.Passed(trialRecorded = true)
                }

                TrialRecordDecision.BlockedExpired -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.TrialExpired)
                    }
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = false, reason = "trial_expired"))
                }

                TrialRecordDecision.BlockedDailyLimit -> {
                    if (!suppressUiError) {
                        _downloadError.emit(DownloadError.DailyLimitReached)
                        fireUpgradeHook(UpgradeHookTrigger.DailyLimit)
                    }
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = false, reason = "daily_limit"))
                }

                is TrialRecordDecision.NetworkFail -> {
                    if (!suppressUiError) {
                        // A missing error message falls back to a fixed text, so the UI error
                        // always carries a string.
                        _downloadError.emit(DownloadError.NetworkError(outcome.error ?: "Unknown error"))
                    }
                    // A network failure while recording is the only recording outcome marked
                    // retryable, because the trial itself was not refused.
                    TrialGateResult.Denied(StartOutcome.Blocked(retryable = true, reason = "network_error", false))
                }
            }
        }

        // `decideDownloadGate` returns only the four decisions handled above
        throw NoWhenBranchMatchedException()
    }
}
