package com.melnevio.license

/**
 * Represents the current state of license verification.
 */
data class LicenseState(
    val status: LicenseStatus = LicenseStatus.UNKNOWN,
    val licenseKey: String? = null,
    val email: String? = null,
    val devicesUsed: Int = 0,
    val maxDevices: Int = 2,
    val errorMessage: String? = null,
    val lastVerified: Long = 0L,
    // Trial fields
    val trialDaysRemaining: Int = 0,
    val trialDownloadsToday: Int = 0,
    val trialDownloadsRemaining: Int = 0,
    val trialDailyLimit: Int = 3,
    val trialMaxConcurrent: Int = 1,
    val isFreemium: Boolean = false,
) {
    val isPro: Boolean
        get() = when (status) {
            LicenseStatus.VALID -> true
            // While offline, checking or not yet checked, a remembered key still counts as Pro.
            LicenseStatus.NETWORK_ERROR, LicenseStatus.CHECKING, LicenseStatus.UNKNOWN -> licenseKey != null
            else -> false
        }
    
    val isTrial: Boolean get() = status == LicenseStatus.TRIAL_ACTIVE

    /** The license or the trial has expired. */
    val isExpired: Boolean
        get() = status == LicenseStatus.EXPIRED || status == LicenseStatus.TRIAL_EXPIRED
    
    val canDownload: Boolean
        get() = isPro || (isTrial && trialDownloadsRemaining > 0)
}
