/*
 * Serializable server reply listing a license's devices, where fields missing from the JSON take
 * their defaults.
 */
package com.melnevio.license

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val success: Boolean,
    val devices: List<DeviceInfo> = emptyList(),
    val maxDevices: Int = 0,
    val error: String? = null
)
