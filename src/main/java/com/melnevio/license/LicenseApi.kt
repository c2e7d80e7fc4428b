package com.melnevio.license

/**
 * Interface for license server API communication.
 */
interface LicenseApi {
    /**
     * Activate a license code with the license server.
     *
     * @param licenseKey The license code to activate
     * @param deviceId Unique device identifier
     * @param deviceName Human-readable device name
     * @return Server response
     */
    suspend fun activateLicense(licenseKey: String, deviceId: String, deviceName: String): LicenseResponse?

    /**
     * Verify an existing license with the license server.
     *
     * @param licenseKey The license code to verify
     * @param deviceId Unique device identifier
     * @return Server response
     */
    suspend fun verifyLicense(licenseKey: String, deviceId: String): LicenseResponse?

    /**
     * Deactivate/transfer a license from this device.
     */
    suspend fun deactivateLicense(licenseKey: String, deviceId: String, targetDeviceId: String? = null): LicenseResponse?

    /**
     * Get list of devices linked to a license.
     */
    suspend fun getDevices(licenseKey: String): DevicesResponse?
}
