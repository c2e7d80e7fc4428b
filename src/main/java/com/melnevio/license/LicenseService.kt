/*
 * Sends licence calls as JSON POSTs through postJson, one path constant per endpoint. Activate,
 * verify and deactivate share call, which decodes a LicenseResponse and ties success to the HTTP
 * status. getDevices decodes its own DevicesResponse without that adjustment. A body that does not
 * decode becomes a failure whose error text is "HTTP " plus the status.
 */
package com.melnevio.license

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [LicenseApi] over HTTP: JSON POSTs to `/api/v1/license/…` on [baseUrl] (by default
 * [LicenseConfig.getServerUrl]). The HTTP status goes into [LicenseResponse.httpCode];
 * null means no answer came.
 */
class LicenseService(
    private val baseUrl: String = LicenseConfig.getServerUrl(),
    private val connectTimeoutMs: Int = LicenseConfig.SERVER_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = LicenseConfig.SERVER_READ_TIMEOUT_MS,
) : LicenseApi {

    override suspend fun activateLicense(licenseKey: String, deviceId: String, deviceName: String): LicenseResponse? =
        call(ACTIVATE, "licenseKey" to licenseKey, "deviceId" to deviceId, "deviceName" to deviceName)

    override suspend fun verifyLicense(licenseKey: String, deviceId: String): LicenseResponse? =
        call(VERIFY, "licenseKey" to licenseKey, "deviceId" to deviceId)

    /**
     * jsonBody drops null fields, so a null targetDeviceId omits the key from the JSON instead of
     * sending null.
     */
    override suspend fun deactivateLicense(licenseKey: String, deviceId: String, targetDeviceId: String?): LicenseResponse? =
        call(DEACTIVATE, "licenseKey" to licenseKey, "deviceId" to deviceId, "targetDeviceId" to targetDeviceId)

    /**
     * Success here comes from the body alone; the status code is neither checked nor stored,
     * except when decoding fails.
     */
    override suspend fun getDevices(licenseKey: String): DevicesResponse? {
        val reply = postJson(baseUrl, DEVICES, jsonBody("licenseKey" to licenseKey), connectTimeoutMs, readTimeoutMs)
            ?: return null
        // An undecodable body, such as an HTML page sent with status 502, yields success false
        // with error "HTTP 502".
        return decodeOrNull<DevicesResponse>(reply.body)
            ?: DevicesResponse(success = false, error = "HTTP ${reply.code}")
    }

    private suspend fun call(path: String, vararg fields: Pair<String, String?>): LicenseResponse? {
        val reply = postJson(baseUrl, path, jsonBody(*fields), connectTimeoutMs, readTimeoutMs) ?: return null
        // A 2xx body saying success=false stays a failure; a non-2xx is never a success.
        val parsed = decodeOrNull<LicenseResponse>(reply.body)
            ?: LicenseResponse(success = false, error = "HTTP ${reply.code}")
        // A 200 reply with success true stays a success. A 403 reply whose body says success true
        // becomes false. Both get httpCode set to the status.
        return parsed.copy(success = parsed.success && reply.code in 200..299, httpCode = reply.code)
    }

    /**
     * Each path starts with a slash; postJson trims trailing slashes from baseUrl, so the URL
     * never contains a doubled slash.
     */
    companion object {
        const val ACTIVATE = "/api/v1/license/activate"
        const val VERIFY = "/api/v1/license/verify"
        const val DEACTIVATE = "/api/v1/license/deactivate"
        const val DEVICES = "/api/v1/license/devices"
    }
}

/** A JSON object of the non-null [fields]. */
internal fun jsonBody(vararg fields: Pair<String, String?>): JsonObject =
    JsonObject(fields.mapNotNull { (k, v) -> v?.let { k to JsonPrimitive(it) } }.toMap())
