/*
 * Tracks this device's license and trial status, keeps the license key, email and last-verified
 * time in a key-value store, and publishes the current LicenseState through a StateFlow. The
 * constructor restores any stored key as UNKNOWN. checkLicense then either trusts a recent
 * verification or asks the server, and falls back to the trial check when the license is demoted.
 * Activation, deactivation and trial calls go through licenseApi and trialApi, and a null reply is
 * replaced by a shared "Network error" response. Each result is written back into the state flow.
 */
package com.melnevio.license

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.KeyValueStore
import com.melnevio.data.PrefsKeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every collaborator has a default and can be replaced. The default device info provider is built
 * on the same store as the license data. The clock is passed in so that time-based decisions can
 * be driven in tests.
 */
class LicenseManager(
    private val store: KeyValueStore = PrefsKeyValueStore(LicenseManager::class.java),
    private val licenseApi: LicenseApi = LicenseService(),
    private val trialApi: TrialApi = TrialService(),
    private val device: DeviceInfoProvider = DefaultDeviceInfo(store),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // This must be declared above the init block, because Kotlin runs property initializers and
    // init blocks in source order and loadStoredLicense writes to it.
    private val _licenseState = MutableStateFlow(LicenseState())
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    // Computed on first access and then reused, so every server call from this instance sends the
    // same id.
    val deviceId: String by lazy { device.deviceId() }

    private val deviceName: String by lazy { device.deviceName() }

    // The state is filled from storage before the constructor returns, so collectors never see the
    // default LicenseState. No network call is made here.
    init {
        loadStoredLicense()
    }

    // A stored key gives UNKNOWN rather than VALID, so checkLicense still has to run. The email
    // may be stored as "" after an activation without one, and isNullOrBlank then skips the
    // analytics user id.
    private fun loadStoredLicense() {
        val key = store.get(PREF_LICENSE_KEY, null)
        val lastVerified = store.getLong(PREF_LAST_VERIFIED, 0L)
        val email = store.get(PREF_EMAIL, null)

        if (key != null) {
            // Restore Amplitude user ID
            if (!email.isNullOrBlank()) {
                AmplitudeService.setUserId(email)
            }
            _licenseState.value = LicenseState(
                status = LicenseStatus.UNKNOWN, // Need to verify with server
                licenseKey = key,
                email = email,
                lastVerified = lastVerified
            )
        } else {
            _licenseState.value = LicenseState(status = LicenseStatus.NOT_ACTIVATED)
        }
    }

    // The decision helpers are given the state snapshot taken on entry, and every update is a copy
    // of that snapshot.
    suspend fun checkLicense(): LicenseStatus {
        val currentState = _licenseState.value
        val key = currentState.licenseKey

        if (key == null) {
            _licenseState.value = currentState.copy(status = LicenseStatus.NOT_ACTIVATED)
            return LicenseStatus.NOT_ACTIVATED
        }

        // CHECKING is published before the cache decision, so it shows briefly even when the
        // cached VALID result is returned.
        _licenseState.value = currentState.copy(status = LicenseStatus.CHECKING)

        // Check if we need to re-verify (cache valid for 14 days)
        val verificationInterval = 14L * 24 * 60 * 60 * 1000
        // The interval works out to 14 × 86,400,000 = 1,209,600,000 ms.
        val verifyDecision = decidePreCheck(
            lastVerifiedMs = currentState.lastVerified,
            nowMs = clock(),
            verificationIntervalMs = verificationInterval
        )
        if (verifyDecision == PreCheckDecision.UseCachedValid) {
            _licenseState.value = currentState.copy(status = LicenseStatus.VALID)
            return LicenseStatus.VALID
        }

        // Verify with server
        val response = licenseApi.verifyLicense(key, deviceId)
            ?: NO_ANSWER

        // clock() is read again after the network call, so the time reflects when the reply
        // arrived. The grace period is 30 × 86,400,000 = 2,592,000,000 ms.
        val outcome = decideVerifyOutcome(
            response = response,
            lastVerifiedMs = currentState.lastVerified,
            nowMs = clock(),
            gracePeriodMs = 30L * 24 * 60 * 60 * 1000
        )

        // This when is used as an expression with no else branch, so it compiles only while it
        // covers every VerifyDecision case.
        return when (outcome) {
            is VerifyDecision.Valid -> {
                // The new timestamp is saved and flushed before the state is published, so a
                // restart keeps the fresh verification.
                store.putLong(PREF_LAST_VERIFIED, outcome.verifiedAtMs)
                store.flush()
                _licenseState.value = currentState.copy(
                    status = LicenseStatus.VALID,
                    lastVerified = outcome.verifiedAtMs
                )
                LicenseStatus.VALID
            }
            // Only the status changes here. The lastVerified value in storage and in the state
            // stays at its older value.
            VerifyDecision.GraceValid -> {
                _licenseState.value = currentState.copy(status = LicenseStatus.VALID)
                LicenseStatus.VALID
            }
            // Clearing comes first, so checkTrialStatus reads the fresh NOT_ACTIVATED state
            // instead of the old key and does not call back into checkLicense.
            VerifyDecision.Demote -> {
                // License no longer usable - clear and check trial status
                clearStoredLicense()
                checkTrialStatus()
            }
            VerifyDecision.NetworkErrorKeepKey -> {
                // Network error - keep the stored key
                _licenseState.value = currentState.copy(
                    status = LicenseStatus.NETWORK_ERROR,
                    errorMessage = response.error
                )
                LicenseStatus.NETWORK_ERROR
            }
        }
    }

    // Keys are trimmed and uppercased before sending, so " ab-12 " is sent and stored as "AB-12".
    suspend fun activateLicense(licenseKey: String): LicenseResponse {
        _licenseState.value = _licenseState.value.copy(status = LicenseStatus.CHECKING)

        // Normalize: trim whitespace and convert to uppercase
        val normalizedKey = licenseKey.trim().uppercase()
        val response = licenseApi.activateLicense(normalizedKey, deviceId, deviceName)
            ?: NO_ANSWER

        if (response.success) {
            val now = clock()
            // Persist with normalized key
            store.put(PREF_LICENSE_KEY, normalizedKey)
            // A missing email is stored as "". On the next launch, loadStoredLicense treats that
            // as no email.
            store.put(PREF_EMAIL, response.email ?: "")
            store.putLong(PREF_LAST_VERIFIED, now)
            store.flush()

            _licenseState.value = LicenseState(
                status = LicenseStatus.VALID,
                licenseKey = normalizedKey,
                email = response.email,
                devicesUsed = response.devicesUsed ?: 1,
                maxDevices = response.maxDevices ?: 2,
                lastVerified = now
            )

            // Set Amplitude user and track activation
            AmplitudeService.setUserId(response.email)
            AmplitudeService.track("license_activated")
            AmplitudeService.setUserProperties(mapOf(
                "license_status" to "VALID"
            ))
        } else {
            // The checks run in order and the first match wins. A null error or unmatched text
            // gives INVALID, and NO_ANSWER's "Network error" gives NETWORK_ERROR.
            val status = when {
                response.error?.contains("Device limit") == true -> LicenseStatus.DEVICE_LIMIT
                response.error?.contains("Invalid") == true -> LicenseStatus.INVALID
                response.error?.contains("Network") == true -> LicenseStatus.NETWORK_ERROR
                else -> LicenseStatus.INVALID
            }
            // Failure copies the current state, so a previously stored key and lastVerified
            // remain. Missing device counts become 0 of 2.
            _licenseState.value = _licenseState.value.copy(
                status = status,
                errorMessage = response.error,
                devicesUsed = response.devicesUsed ?: 0,
                maxDevices = response.maxDevices ?: 2
            )
        }

        return response
    }

    // Returns false without any change when there is no key or no reply.
    suspend fun deactivateLicense(): Boolean {
        val key = _licenseState.value.licenseKey ?: return false
        val response = licenseApi.deactivateLicense(key, deviceId)

        // "Device not found" also clears the local license, since the server no longer links this
        // device to the key.
        if (response != null && (response.success || response.error == "Device not found")) {
            clearStoredLicense()
            return true
        }
        return false
    }

    // Get all registered devices for a license (for device management UI)
    suspend fun getDevices(licenseKey: String): DevicesResponse {
        // A missing reply becomes an unsuccessful response that carries the same "Network error"
        // text as NO_ANSWER.
        return licenseApi.getDevices(licenseKey)
            ?: DevicesResponse(success = false, error = NO_ANSWER.error)
    }

    // Deactivate a specific device (might be a remote device)
    suspend fun deactivateRemoteDevice(licenseKey: String, targetDeviceId: String): Boolean {
        // The local license state is never touched here, even if targetDeviceId equals this
        // device's id.
        val response = licenseApi.deactivateLicense(
            licenseKey,
            deviceId, // Current device's ID
            targetDeviceId // The device to deactivate
        )
        return response?.success == true
    }

    // This clears the stored values, the analytics user id and the state flow together. It is
    // public, so callers can sign out without contacting the server.
    fun clearStoredLicense() {
        store.remove(PREF_LICENSE_KEY)
        store.remove(PREF_EMAIL)
        store.remove(PREF_LAST_VERIFIED)
        store.flush()
        // Clear Amplitude user
        AmplitudeService.setUserId(null)
        _licenseState.value = LicenseState(status = LicenseStatus.NOT_ACTIVATED)
    }

    // ===== Trial Methods =====

    suspend fun checkTrialStatus(): LicenseStatus {
        // With a key present, this hands off to checkLicense, which can return here only after
        // clearing the key.
        val currentState = _licenseState.value

        // If already licensed, use license check
        if (currentState.licenseKey != null) {
            return checkLicense()
        }

        _licenseState.value = currentState.copy(status = LicenseStatus.CHECKING)

        val response = trialApi.checkTrial(deviceId, deviceName)
        val newState = applyTrialCheckResponse(currentState, response ?: NO_TRIAL_ANSWER)
        _licenseState.value = newState
        return newState.status
    }

    // Check if user can download a model
    suspend fun canStartDownload(): Boolean {
        // Pro users return true without any network call. A state not marked as trial is refreshed
        // first, and that refresh may go through checkLicense.
        val state = _licenseState.value

        // Pro users can always download; otherwise refresh trial status if needed
        if (state.isPro) return true

        if (!state.isTrial) {
            checkTrialStatus()
        }

        // This reads the flow again rather than the earlier snapshot, so the refreshed status
        // decides the answer.
        return _licenseState.value.canDownload
    }

    // Record that a download was started
    suspend fun recordTrialDownload(): TrialResponse {
        // The reply is applied to the state as it is after the call returns, not to a snapshot
        // taken before it.
        val response = trialApi.recordDownload(deviceId)
            ?: NO_TRIAL_ANSWER
        _licenseState.value = applyTrialRecordResponse(_licenseState.value, response)
        return response
    }

    companion object {
        /**
         * These are the storage names for the three persisted values. loadStoredLicense,
         * activateLicense and clearStoredLicense must use the same names.
         */
        private const val PREF_LICENSE_KEY = "license_key"
        private const val PREF_EMAIL = "email"
        private const val PREF_LAST_VERIFIED = "last_verified"

        // Stands for a call that got no answer: transient (httpCode 0), and read as "Network"
        // by activateLicense.
        private val NO_ANSWER = LicenseResponse(success = false, error = "Network error")
        /**
         * Stands in for a trial call that got no reply, in the same way as NO_ANSWER.
         */
        private val NO_TRIAL_ANSWER = TrialResponse(success = false, error = "Network error")
    }
}
