package com.melnevio.license

/**
 * Configuration for the license verification system
 */
object LicenseConfig {
    // License server URL
    const val LICENSE_SERVER_URL = "https://license.product.example"

    // Development server URL
    const val DEV_LICENSE_SERVER_URL = "http://localhost:3000"

    // Just-in-time verification interval (in days)
    const val VERIFICATION_INTERVAL_DAYS = 14

    // Offline grace period (in days)
    const val OFFLINE_GRACE_PERIOD_DAYS = 30

    // Server connection timeout (milliseconds)
    const val SERVER_CONNECT_TIMEOUT_MS = 60000  // 60 seconds

    // Server read timeout (milliseconds)
    const val SERVER_READ_TIMEOUT_MS = 60000  // 60 seconds

    // Retry delay for server connection (milliseconds)
    const val RETRY_DELAY_MS = 5000L  // 5 seconds

    // Application name for identification
    const val APP_NAME = "SVD"

    // Application version
    const val APP_VERSION = "1.0.3"

    /**
     * Gets the appropriate server URL based on environment
     */
    fun getServerUrl(): String {
        // svd.server.base, when set, names the server outright (tests point it at a stand-in).
        System.getProperty("svd.server.base")?.let { return it }
        // Any value of svd.dev.mode, even an empty one, selects the local development server; only
        // when the property is unset does production get used. Read on every call, so it can
        // change at runtime.
        return if (System.getProperty("svd.dev.mode") != null) {
            DEV_LICENSE_SERVER_URL
        } else {
            LICENSE_SERVER_URL
        }
    }
}
