/*
 * Runs YtDlpUpdater.update against a loopback HttpServer that serves a shell script at the
 * latest-release download path. user.home and the release base property are redirected, so the
 * install lands in the temporary folder. The served script answers --version and -j, so the
 * updater's check can be made to pass or fail. YtDlpBinary is invalidated before and after each
 * test, so a path resolved earlier, or from the real environment, does not carry over.
 */
package com.melnevio.data

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs the update against a release host on 127.0.0.1 with `user.home` pointed at a temp folder. */
class YtDlpUpdaterTest {

    @TempDir
    lateinit var home: File

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Set by each test before update runs; the handler reads it on every request.
     */
    private var served = ""
    /**
     * The original values are captured at construction so stop can restore them, clearing any that
     * were unset.
     */
    private val saved = listOf("user.home", YtDlpOnedir.RELEASE_BASE_PROPERTY).associateWith { System.getProperty(it) }

    @BeforeEach
    fun start() {
        server.createContext("/yt-dlp/yt-dlp/releases/latest/download/yt-dlp") { ex ->
            val body = served.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("user.home", home.absolutePath)
        // Sends release downloads to the local server, where the context path above answers under
        // this base.
        System.setProperty(YtDlpOnedir.RELEASE_BASE_PROPERTY, "http://127.0.0.1:${server.address.port}")
        YtDlpBinary.invalidate()
    }

    @AfterEach
    fun stop() {
        server.stop(0)
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        YtDlpBinary.invalidate()
    }

    /** A stand-in yt-dlp that reports [version] and answers the metadata check with [json]. */
    private fun fakeYtDlp(version: String, json: String) =
        "#!/bin/sh\ncase \"$1\" in --version) echo $version ;; -j) echo '$json' ;; *) exit 1 ;; esac\n"

    @Test
    fun `update installs the served yt-dlp where the binary is resolved`() {
        // The -j answer is JSON with a title, which the check accepts.
        served = fakeYtDlp("2099.01.01", """{"title": "t"}""")
        val result = runBlocking { YtDlpUpdater.update() }

        assertTrue(result.success, result.error)
        assertEquals("2099.01.01", result.newVersion)
        // The binary is installed under the redirected home, and resolve and currentVersion then
        // report that file and the served version.
        val installed = File(home, ".local/share/SVD/bin/yt-dlp")
        assertEquals(installed.absolutePath, YtDlpBinary.resolve(null))
        assertEquals("2099.01.01", YtDlpBinary.currentVersion(null))
    }

    @Test
    fun `a served binary that fails the check is not installed`() {
        // The -j answer is not JSON, so the check fails, and neither the override file nor a
        // resolvable binary may remain.
        served = fakeYtDlp("2099.01.01", "no metadata")
        val result = runBlocking { YtDlpUpdater.update() }

        assertFalse(result.success)
        assertFalse(YtDlpBinary.overrideFile().exists())
        assertNull(YtDlpBinary.resolve(null))
    }
}
