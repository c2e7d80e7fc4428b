/*
 * Drives LicenseManager through LicenseService and TrialService against a loopback HttpServer that
 * records every call's path and body. A fixed clock and an in-memory KeyValueStore let each test
 * read exactly which keys survive a call. The cases cover a failed activation, a stored key
 * rejected on verify followed by a trial check, the download gate with no licence, and an
 * unreachable server inside the offline grace period.
 */
package com.melnevio.license

import com.melnevio.data.KeyValueStore
import com.melnevio.presentation.GateDecision
import com.melnevio.presentation.decideDownloadGate
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** LicenseManager with the real HTTP services against a server on 127.0.0.1 that refuses everything. */
class LicenseManagerTest {

    /**
     * One day in milliseconds, used to place last_verified relative to now.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * Fixed instant returned by the injected clock, so the day offsets below are exact.
     */
    private val now = 1_800_000_000_000L
    private val store = MemoryStore()
    /**
     * Each entry is "path body". The list is thread-safe because the server's dispatcher thread
     * appends while the test thread reads.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/v1/") { ex ->
            requests += "${ex.requestURI.path} ${ex.requestBody.readBytes().decodeToString()}"
            // Every call under /api/v1/ gets the same 403 with an invalid-key error, whether it is
            // activate, verify or a trial check.
            val body = """{"success":false,"error":"Invalid license key"}""".toByteArray()
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * All managers share one store and clock. The url parameter lets one test point at a closed
     * port instead.
     */
    private fun manager(url: String = baseUrl) = LicenseManager(
        store = store,
        licenseApi = LicenseService(url),
        trialApi = TrialService(url),
        clock = { now },
    )

    @Test
    fun `activating a key ends INVALID and stores nothing`() = runBlocking {
        val lm = manager()
        // The key goes in with spaces and lower case, and the assertions below expect it trimmed
        // and upper-cased in the request body.
        val response = lm.activateLicense(" abcd-1234 ")

        assertEquals(403, response.httpCode)
        assertEquals(LicenseStatus.INVALID, lm.licenseState.value.status)
        assertFalse(lm.licenseState.value.canDownload)
        assertTrue(requests.single().startsWith("/api/v1/license/activate "))
        assertTrue(requests.single().contains("\"ABCD-1234\""))
        // Only device_id remains, so a refused activation writes neither key nor email.
        assertEquals(setOf("device_id"), store.values.keys)
    }

    @Test
    fun `a stored key the server rejects is cleared and the trial check runs`() = runBlocking {
        store.put("license_key", "ABCD-1234")
        store.put("email", "a@b.c")
        // Fifteen days is past the reuse interval, so checkLicense must send a verify request
        // rather than trust the cache.
        store.putLong("last_verified", now - 15 * day)
        val lm = manager()
        // Before any server call, a stored key alone makes the state Pro.
        assertTrue(lm.licenseState.value.isPro)

        // The 403 on verify demotes the key, and the trial check that follows is refused too, so
        // the final status is NETWORK_ERROR.
        assertEquals(LicenseStatus.NETWORK_ERROR, lm.checkLicense())

        assertEquals(listOf("/api/v1/license/verify", "/api/v1/trial/check"), requests.map { it.substringBefore(' ') })
        // license_key, email and last_verified are all removed and only device_id is left.
        assertEquals(setOf("device_id"), store.values.keys)
        assertNull(lm.licenseState.value.licenseKey)
        assertFalse(lm.licenseState.value.canDownload)
    }

    @Test
    fun `the trial check without a licence leaves downloads blocked`() = runBlocking {
        val lm = manager()

        // No licence and a refused trial check leave NETWORK_ERROR, which the gate turns into a
        // daily_limit block that cannot be retried.
        assertEquals(LicenseStatus.NETWORK_ERROR, lm.checkTrialStatus())
        assertFalse(lm.canStartDownload())
        assertEquals(
            GateDecision.Block(reason = "daily_limit", retryable = false),
            decideDownloadGate(lm.licenseState.value, activeCount = 0, recordTrial = true),
        )
    }

    @Test
    fun `no answer from the server is transient and keeps the key`() = runBlocking {
        store.put("license_key", "ABCD-1234")
        store.putLong("last_verified", now - 20 * day)
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so verify
        // fails without any HTTP answer.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val lm = manager("http://127.0.0.1:$closedPort")

        // Inside the 30-day grace: still valid, and the grace keeps counting from the last check.
        assertEquals(LicenseStatus.VALID, lm.checkLicense())
        assertEquals(now - 20 * day, store.getLong("last_verified", 0L))
        assertEquals("ABCD-1234", store.get("license_key", null))
    }

    /** A KeyValueStore in memory, so no preference is left behind. */
    private class MemoryStore : KeyValueStore {
        /**
         * Values keep their own types and are cast back on read, so each key must be read with the
         * getter that matches how it was put.
         */
        val values = mutableMapOf<String, Any>()
        /**
         * A missing key casts to null, so the default is returned.
         */
        override fun get(key: String, defaultValue: String?) = values[key] as String? ?: defaultValue
        override fun put(key: String, value: String) { values[key] = value }
        override fun getLong(key: String, defaultValue: Long) = values[key] as Long? ?: defaultValue
        override fun putLong(key: String, value: Long) { values[key] = value }
        override fun getBoolean(key: String, defaultValue: Boolean) = values[key] as Boolean? ?: defaultValue
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun remove(key: String) { values.remove(key) }
        override fun flush() {}
    }
}
