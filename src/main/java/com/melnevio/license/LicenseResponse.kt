package com.melnevio.license

import kotlinx.serialization.Serializable

/**
 * Response from the license server for verify requests.
 */
@Serializable
data class LicenseResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val email: String? = null,
    val status: String? = null,
    val devicesUsed: Int? = null,
    val maxDevices: Int? = null,
    /**
     * The HTTP status code the server returned, when known. 0 = unknown / not a
     * real HTTP failure (eg. a throw without a code).
     *
     * Used to distinguish a definite server REJECTION (401..404 => the key would
     * not validate) from a TRANSIENT failure (5xx, 408, 429). A transient failure
     * must NOT invalidate a license that is still inside its grace window, while a
     * genuine rejection must.
     */
    val httpCode: Int = 0,
)
