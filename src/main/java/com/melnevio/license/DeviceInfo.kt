/*
 * Serializable record of one device linked to a license, with its activation time kept as text.
 */
package com.melnevio.license

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val activatedAt: String
)
