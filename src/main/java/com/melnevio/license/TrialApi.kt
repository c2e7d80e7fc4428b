package com.melnevio.license

/**
 * Abstraction over the license server's Trial/Freemium endpoints.
 */
interface TrialApi {
    /**
     * Check trial status.
     *
     * @return the parsed trial response, or null.
     */
    suspend fun checkTrial(deviceId: String, deviceName: String): TrialResponse?

    /**
     * Record one freemium download.
     *
     * @return the parsed trial response, or null. A non-null response may have
     *         `success=false` with `dailyLimitReached=true`/`trialExpired=true`.
     */
    suspend fun recordDownload(deviceId: String): TrialResponse?
}
