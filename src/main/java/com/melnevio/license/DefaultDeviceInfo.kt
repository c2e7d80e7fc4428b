package com.melnevio.license

import com.melnevio.data.KeyValueStore
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

/**
 * Default implementation for obtaining device information.
 *
 * Uses KeyValueStore for persistence. Device ID is generated from MAC address
 * and system properties hash on first use.
 */
class DefaultDeviceInfo(
    private val store: KeyValueStore
) : DeviceInfoProvider {

    override fun deviceId(): String {
        // Once stored, the ID is reused, so later changes to network hardware or system properties
        // never change it.
        val stored = store.get(PREF_DEVICE_ID, null)
        if (stored != null) return stored

        val newId = generateDeviceId()
        store.put(PREF_DEVICE_ID, newId)
        // Flushed right away so the same ID survives if the process ends soon after.
        store.flush()
        return newId
    }

    override fun deviceName(): String {
        val osName = System.getProperty("os.name") ?: "Unknown OS"
        val username = System.getProperty("user.name") ?: "User"
        return "$username's $osName"
    }

    /**
     * Produces 32 lowercase hex characters, the first 16 bytes of a SHA-256 over the joined
     * components.
     */
    private fun generateDeviceId(): String {
        val components = buildString {
            // Try to get MAC address
            try {
                // Takes the first non-loopback interface with a hardware address; if none exists
                // or enumeration throws, the ID rests only on system properties.
                NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
                    ?.firstOrNull { it.hardwareAddress != null && !it.isLoopback }
                    ?.hardwareAddress
                    ?.joinToString("") { "%02x".format(it) }
                    ?.let { append(it) }
            } catch (e: Exception) {
                // Ignore
            }

            // Add system properties
            append(System.getProperty("user.name") ?: "")
            append(System.getProperty("os.name") ?: "")
            append(System.getProperty("user.home") ?: "")
        }

        // Create hash of combined components
        val digest = MessageDigest.getInstance("SHA-256")
        // Encoded with the platform default charset.
        val hash = digest.digest(components.toByteArray())

        // Return first 32 hex characters (16 bytes)
        return hash.take(16).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PREF_DEVICE_ID = "device_id"
    }
}
