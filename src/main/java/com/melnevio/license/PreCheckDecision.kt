package com.melnevio.license

/**
 * Pre-check decision: should we use the cached valid result, or verify with the server?
 */
sealed interface PreCheckDecision {
    object UseCachedValid : PreCheckDecision

    object VerifyWithServer : PreCheckDecision
}
