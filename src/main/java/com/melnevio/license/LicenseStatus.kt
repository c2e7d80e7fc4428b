package com.melnevio.license

enum class LicenseStatus {
    UNKNOWN,           // Not yet checked
    CHECKING,          // Currently verifying
    VALID,             // License is valid and activated
    INVALID,           // License key is invalid
    EXPIRED,           // License has expired
    DEVICE_LIMIT,      // Max devices reached
    NETWORK_ERROR,     // Could not reach server (but cached valid)
    NOT_ACTIVATED,     // Never activated
    TRIAL_ACTIVE,      // Trial is active
    TRIAL_EXPIRED,     // Trial period has ended
    TRIAL_LIMIT_REACHED // Daily trial download limit reached
}
