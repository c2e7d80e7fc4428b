package com.melnevio.license

import kotlinx.serialization.Serializable

/**
 * Reply of the trial endpoints; a refused record may carry [trialExpired] or [dailyLimitReached].
 */
@Serializable
data class TrialResponse(
    val success: Boolean,
    val trial: TrialState? = null,
    val error: String? = null,
    val trialExpired: Boolean = false,
    val dailyLimitReached: Boolean = false,
)
