package com.melnevio.license

/**
 * Interface for obtaining device information for license activation
 */
interface DeviceInfoProvider {
    /**
     * Get a unique device identifier
     */
    fun deviceId(): String

    /**
     * Get a human-readable device name
     */
    fun deviceName(): String
}
