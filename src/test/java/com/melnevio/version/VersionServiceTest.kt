/*
 * Tests VersionService against a loopback server that serves version JSON built from the mutable
 * latest field, plus an installer made of fixed bytes. The cases check whether a newer version is
 * offered, that the installer downloads into a JUnit temp folder with progress reported, and that
 * a failed request reports no update. A last case checks how the Windows update script quotes the
 * installer path.
 */
package com.melnevio.version

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VersionServiceTest {
    @TempDir
    lateinit var downloadDir: File

    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread changes it
     * between checks.
     */
    @Volatile private var latest = "3.0.18"
    /**
     * A fixed byte pattern, so the downloaded file can be compared byte for byte.
     */
    private val installer = ByteArray(200_000) { it.toByte() }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        base = "http://127.0.0.1:${server.address.port}"
        // The JSON names the installer file after latest, so the downloaded file's name follows
        // the version.
        server.createContext(VersionService.PATH) { ex ->
            val body = """{"latest_version":"$latest","minimum_version":"3.0.0",""" +
                """"download_url":"$base/download","installer_url":"$base/files/SVD-$latest.msi",""" +
                """"release_notes":"Fixes"}"""
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.createContext("/files/") { ex ->
            ex.sendResponseHeaders(200, installer.size.toLong())
            ex.responseBody.use { it.write(installer) }
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun service() = VersionService(baseUrl = base, downloadDir = downloadDir)

    @Test
    fun `a newer version is offered and its installer downloads with progress`() = runBlocking {
        latest = "3.1.0"

        val check = service().checkForUpdate()

        assertTrue(check.updateAvailable)
        assertEquals("3.1.0", check.latestVersion)
        assertFalse(check.isForceUpdate)
        val progress = mutableListOf<Float>()
        // Progress values are collected, and the last one must be 1f.
        val file = service().downloadInstaller(check.versionInfo!!) { progress += it }!!
        assertEquals("SVD-3.1.0.msi", file.name)
        assertContentEquals(installer, file.readBytes())
        assertEquals(1f, progress.last())
    }

    @Test
    fun `the same or an older version gives no update`() = runBlocking {
        // 3.0.9 shows that the comparison is numeric per part: as text, "3.0.9" would sort after
        // "3.0.18". 2.99.99 shows that a lower major version loses despite larger minor parts.
        for (version in listOf("3.0.18", "3.0.9", "2.99.99")) {
            latest = version
            assertFalse(service().checkForUpdate().updateAvailable, version)
        }
    }

    @Test
    fun `no answer gives no update`() = runBlocking {
        // Stopping the server first makes the request fail to connect. The check then reports
        // success false and no update instead of throwing.
        server.stop(0)

        val check = service().checkForUpdate()

        assertFalse(check.success)
        assertFalse(check.updateAvailable)
    }

    @Test
    fun `the Windows install script hands msiexec an installer path with a space as one argument`() {
        // The installer path holds a space. msiexec must get it wrapped in double quotes inside a
        // single-quoted PowerShell argument, so it stays one argument.
        val script = buildWindowsUpdateScript(1L, File("C:\\Users\\Jo Doe\\SVD-3.0.19.msi"), null, null)

        assertTrue(script.contains("""-ArgumentList '/i', '"C:\Users\Jo Doe\SVD-3.0.19.msi"' """), script)
    }
}
