/*
 * Checks and records trial use through JSON POSTs sent by postJson, with each reply decoded as a
 * TrialResponse.
 */
package com.melnevio.license

/**
 * [TrialApi] over HTTP: JSON POSTs to `/api/v1/trial/…` on [baseUrl] (by default
 * [LicenseConfig.getServerUrl]); null means no answer came.
 */
class TrialService(
    private val baseUrl: String = LicenseConfig.getServerUrl(),
    private val connectTimeoutMs: Int = LicenseConfig.SERVER_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = LicenseConfig.SERVER_READ_TIMEOUT_MS,
) : TrialApi {

    override suspend fun checkTrial(deviceId: String, deviceName: String): TrialResponse? =
        call(CHECK, "deviceId" to deviceId, "deviceName" to deviceName)

    override suspend fun recordDownload(deviceId: String): TrialResponse? =
        call(RECORD, "deviceId" to deviceId)

    private suspend fun call(path: String, vararg fields: Pair<String, String?>): TrialResponse? {
        val reply = postJson(baseUrl, path, jsonBody(*fields), connectTimeoutMs, readTimeoutMs) ?: return null
        val parsed = decodeOrNull<TrialResponse>(reply.body)
            ?: TrialResponse(success = false, error = "HTTP ${reply.code}")
        // A non-2xx reply forces success to false but keeps the decoded trial, error and flags, so
        // a refusal with dailyLimitReached true stays flagged. No HTTP code is stored.
        return if (reply.code in 200..299) parsed else parsed.copy(success = false)
    }

    companion object {
        const val CHECK = "/api/v1/trial/check"
        const val RECORD = "/api/v1/trial/record"
    }
}
