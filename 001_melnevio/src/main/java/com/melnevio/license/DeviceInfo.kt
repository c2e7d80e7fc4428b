package com.melnevio.license

/**
 * One device linked to a license; activatedAt is kept as the text given.
 */
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val activatedAt: String
)
