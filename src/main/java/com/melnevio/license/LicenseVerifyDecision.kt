package com.melnevio.license

/**
 * Pure, side-effect-free decision helpers for the verify path.
 *
 * A TRANSIENT failure (network/5xx) must NOT demote a license inside the grace window,
 * while an EXPLICIT rejection must.
 */

/** Decide whether to use the cached valid state or re-verify with the server. */
fun decidePreCheck(lastVerifiedMs: Long, nowMs: Long, verificationIntervalMs: Long): PreCheckDecision {
    val timeSinceLastCheck = nowMs - lastVerifiedMs
    return if (timeSinceLastCheck < verificationIntervalMs && lastVerifiedMs > 0) {
        PreCheckDecision.UseCachedValid
    } else {
        PreCheckDecision.VerifyWithServer
    }
}

/**
 * Core verify decision.
 *
 * Distinguishes EXPLICIT server rejections (which can demote) from TRANSIENT failures
 * (which must respect the grace window):
 *   - success => [VerifyDecision.Valid]
 *   - explicit rejection (401..404 or a recognized rejection message) => [VerifyDecision.Demote]
 *   - transient failure + inside grace => [VerifyDecision.GraceValid]
 *   - transient failure + past grace / never verified => [VerifyDecision.NetworkErrorKeepKey]
 */
fun decideVerifyOutcome(
    response: LicenseResponse,
    lastVerifiedMs: Long,
    nowMs: Long,
    gracePeriodMs: Long,
): VerifyDecision {
    if (response.success) return VerifyDecision.Valid(nowMs)
    if (isExplicitRejection(response)) return VerifyDecision.Demote
    val timeSinceLastVerify = nowMs - lastVerifiedMs
    return if (lastVerifiedMs > 0 && timeSinceLastVerify < gracePeriodMs) {
        VerifyDecision.GraceValid
    } else {
        VerifyDecision.NetworkErrorKeepKey
    }
}

/**
 * Classify a non-success [LicenseResponse] as an EXPLICIT server rejection (the key
 * would genuinely not validate) vs a TRANSIENT/unknown failure (5xx, timeout, rate-limit,
 * or one with no HTTP code).
 *
 * Rejection signals:
 *  - HTTP status 401..404
 *  - for other non-transient codes, the error contains one of the recognized rejection keywords
 *
 * Everything with a transient code (5xx, 408, 429) or no code is TRANSIENT.
 */
fun isExplicitRejection(response: LicenseResponse): Boolean {
    val code = response.httpCode
    // Definite transient HTTP signals -> not a rejection.
    if (code != 0 && code !in 500..599 && code != 408 && code != 429) {
        if (code in 401..404) return true
    } else {
        // 5xx / 408 / 429 / unknown code -> transient, never a rejection.
        return false
    }
    // Other codes: fall back to message-based heuristic.
    val errorMsg = (response.error ?: "").lowercase()
    val rejections = listOf(
        "invalid", "not found", "not activated", "inactive",
        "device limit", "expired"
    )
    return rejections.any { errorMsg.contains(it) }
}

// ---------------- Trial (Freemium) decision helpers ----------------
//
// Pure decisions over the shared trial DTO, mirroring the Pro paths above.
// They produce the new LicenseState from the current one.

fun applyTrialCheckResponse(current: LicenseState, response: TrialResponse): LicenseState {
    val trial = response.trial
    return if (response.success && trial != null) {
        current.copy(
            status = LicenseStatus.TRIAL_ACTIVE,
            trialDaysRemaining = trial.daysRemaining,
            trialDownloadsToday = trial.downloadsToday,
            trialDownloadsRemaining = trial.downloadsRemaining,
            trialDailyLimit = trial.dailyLimit,
            trialMaxConcurrent = trial.maxConcurrent,
            isFreemium = trial.isExpired
        )
    } else {
        current.copy(
            status = LicenseStatus.NETWORK_ERROR,
            errorMessage = response.error
        )
    }
}

/**
 * A failed record that is neither trial-expired nor daily-limit-reached leaves state unchanged.
 */
fun applyTrialRecordResponse(current: LicenseState, response: TrialResponse): LicenseState {
    val trial = response.trial
    return when {
        response.success && trial != null -> current.copy(
            trialDownloadsToday = trial.downloadsToday,
            trialDownloadsRemaining = trial.downloadsRemaining,
            trialDaysRemaining = trial.daysRemaining,
            trialDailyLimit = trial.dailyLimit,
            isFreemium = trial.isFreemium
        )
        response.trialExpired -> current.copy(status = LicenseStatus.TRIAL_EXPIRED)
        response.dailyLimitReached -> current.copy(
            status = LicenseStatus.TRIAL_LIMIT_REACHED,
            trialDownloadsRemaining = 0
        )
        else -> current
    }
}
