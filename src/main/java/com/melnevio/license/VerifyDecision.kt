package com.melnevio.license

/**
 * Outcome of a license verification; only Valid carries the time it was confirmed.
 */
sealed interface VerifyDecision {
    data class Valid(val verifiedAtMs: Long) : VerifyDecision
    object GraceValid : VerifyDecision
    object Demote : VerifyDecision
    /** Verification failed without a verdict; the key is kept. */
    object NetworkErrorKeepKey : VerifyDecision
}
