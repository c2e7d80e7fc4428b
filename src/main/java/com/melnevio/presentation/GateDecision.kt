package com.melnevio.presentation

/**
 * Result of the download gate; only Block stops the download.
 */
sealed interface GateDecision {
    object AllowPro : GateDecision
    /** Proceed without recording a download against the trial counter. */
    object AllowWithoutRecord : GateDecision
    /** Record this download and, if successful, allow. */
    object RecordThenAllow : GateDecision
    /** Block the download. `retryable` = user may try again soon. */
    data class Block(val reason: String, val retryable: Boolean) : GateDecision
}
