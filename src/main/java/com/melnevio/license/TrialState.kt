package com.melnevio.license

import kotlinx.serialization.Serializable

/**
 * Informational trial state, kept separate from the core `LicenseState`.
 */
@Serializable
data class TrialState(
    val isActive: Boolean = false,
    val isExpired: Boolean = false,
    val isFreemium: Boolean = false,
    val daysRemaining: Int = 0,
    val expiresAt: String? = null,
    val downloadsToday: Int = 0,
    val downloadsRemaining: Int = 0,
    val dailyLimit: Int = 3,
    val totalDownloads: Int = 0,
    val maxConcurrent: Int = 1,
    /** True while a trial check is in flight. */
    val isChecking: Boolean = false,
    /** Error message from the last trial check, if any. */
    val error: String? = null
)
