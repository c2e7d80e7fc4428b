/*
 * Tests the pure decision functions behind licence checks. They cover when a cached verification
 * is reused, how a verify response becomes a VerifyDecision under the offline grace period, which
 * failures count as explicit rejections, and how trial check and trial record replies update
 * LicenseState. Intervals come from LicenseConfig, so the day counts used here follow its values.
 */
package com.melnevio.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseVerifyDecisionTest {

    private val day = 24L * 60 * 60 * 1000
    private val now = 1_800_000_000_000L
    /**
     * Reuse interval and grace period are turned from LicenseConfig days into milliseconds to
     * match the timestamps passed below.
     */
    private val interval = LicenseConfig.VERIFICATION_INTERVAL_DAYS * day
    private val grace = LicenseConfig.OFFLINE_GRACE_PERIOD_DAYS * day

    /**
     * Builds a failed response in which only the HTTP code and the optional error text vary.
     */
    private fun failed(code: Int, error: String? = null) = LicenseResponse(success = false, error = error, httpCode = code)

    @Test
    fun `a verification younger than 14 days is reused, else the server is asked`() {
        // Thirteen days is reused but exactly 14 asks the server, so reuse needs an age strictly
        // below the interval. A last-verified time of 0 asks the server as well.
        assertEquals(PreCheckDecision.UseCachedValid, decidePreCheck(now - 13 * day, now, interval))
        assertEquals(PreCheckDecision.VerifyWithServer, decidePreCheck(now - 14 * day, now, interval))
        assertEquals(PreCheckDecision.VerifyWithServer, decidePreCheck(0L, now, interval))
    }

    @Test
    fun `a rejection demotes at once, a transient failure only after the 30-day grace`() {
        // Success gives Valid stamped with now, even 40 days after the last check.
        assertEquals(VerifyDecision.Valid(now), decideVerifyOutcome(LicenseResponse(success = true), now - 40 * day, now, grace))
        assertEquals(VerifyDecision.Demote, decideVerifyOutcome(failed(403), now - day, now, grace))
        // With a 30-day grace, a 503 at 29 days still passes while one at exactly 30 days does
        // not, yet the key is kept. A code of 0 with no earlier check also keeps it.
        assertEquals(VerifyDecision.GraceValid, decideVerifyOutcome(failed(503), now - 29 * day, now, grace))
        assertEquals(VerifyDecision.NetworkErrorKeepKey, decideVerifyOutcome(failed(503), now - 30 * day, now, grace))
        assertEquals(VerifyDecision.NetworkErrorKeepKey, decideVerifyOutcome(failed(0), 0L, now, grace))
    }

    @Test
    fun `401 to 404 reject, 0, 5xx, 408 and 429 are transient whatever the text`() {
        // Codes 401 to 404 reject with no error text at all. Codes 0, 500, 503, 408 and 429 do not
        // reject even when the text says the key is invalid.
        for (code in 401..404) assertTrue(isExplicitRejection(failed(code)), "$code")
        for (code in listOf(0, 500, 503, 408, 429)) assertFalse(isExplicitRejection(failed(code, "Invalid key")), "$code")
        // Other codes fall back to the error text.
        assertTrue(isExplicitRejection(failed(400, "License expired")))
        // With a 400, "License expired" rejects while "Bad request" does not.
        assertFalse(isExplicitRejection(failed(400, "Bad request")))
    }

    @Test
    fun `a trial check fills the counters on success and is a network error otherwise`() {
        val trial = TrialState(isExpired = true, daysRemaining = 0, downloadsToday = 1, downloadsRemaining = 0, dailyLimit = 1)
        // A successful check sets TRIAL_ACTIVE even though the reply marks the trial expired,
        // while canDownload comes out false.
        val active = applyTrialCheckResponse(LicenseState(), TrialResponse(success = true, trial = trial))
        assertEquals(LicenseStatus.TRIAL_ACTIVE, active.status)
        assertTrue(active.isFreemium)
        assertEquals(1, active.trialDailyLimit)
        assertFalse(active.canDownload)

        // A failed check becomes NETWORK_ERROR and carries the server's error text as
        // errorMessage.
        val refused = applyTrialCheckResponse(LicenseState(), TrialResponse(success = false, error = "Forbidden"))
        assertEquals(LicenseStatus.NETWORK_ERROR, refused.status)
        assertEquals("Forbidden", refused.errorMessage)
    }

    @Test
    fun `a refused trial record ends the trial or the day, other failures change nothing`() {
        val current = LicenseState(status = LicenseStatus.TRIAL_ACTIVE, trialDownloadsRemaining = 2)
        // A successful record copies downloadsRemaining from the reply, so 2 becomes 1.
        assertEquals(1, applyTrialRecordResponse(current, TrialResponse(true, TrialState(downloadsRemaining = 1))).trialDownloadsRemaining)
        assertEquals(LicenseStatus.TRIAL_EXPIRED, applyTrialRecordResponse(current, TrialResponse(false, trialExpired = true)).status)
        val limited = applyTrialRecordResponse(current, TrialResponse(false, dailyLimitReached = true))
        assertEquals(LicenseStatus.TRIAL_LIMIT_REACHED, limited.status)
        // A daily-limit refusal sets the remaining count to 0 as well as the status.
        assertEquals(0, limited.trialDownloadsRemaining)
        // A failure with neither flag set leaves the state equal to what it was.
        assertEquals(current, applyTrialRecordResponse(current, TrialResponse(false, error = "Network error")))
    }
}
