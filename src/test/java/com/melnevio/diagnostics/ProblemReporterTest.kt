/*
 * Tests ProblemReporter's two-step send against a loopback HttpServer. A request to
 * DiagnosticsProtocol.PATH returns a JSON ticket with an upload URL and an object name, and the
 * gzipped logs are then sent to that URL. The status codes of both endpoints are fields each test
 * can change between sends. The handlers record the ticket body, the number of ticket calls and
 * the uploaded bytes for the assertions. The cases cover a successful upload, the mapping of
 * refusal codes, and a note rejected before any request is made.
 */
package com.melnevio.diagnostics

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProblemReporterTest {
    @TempDir
    lateinit var logDir: File

    private lateinit var server: HttpServer
    private lateinit var reporter: ProblemReporter
    /**
     * Volatile because the server's handler threads write these fields and the test thread reads
     * them.
     */
    @Volatile private var ticketStatus = 200
    @Volatile private var uploadStatus = 200
    @Volatile private var ticketCalls = 0
    @Volatile private var ticketRequest = ""
    @Volatile private var uploaded: ByteArray? = null

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The ticket reply points the upload back at this server, so both steps stay local.
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext(DiagnosticsProtocol.PATH) { ex ->
            ticketCalls++
            ticketRequest = ex.requestBody.readAllBytes().toString(Charsets.UTF_8)
            // Every ticket reply carries the same body whatever its status, so the status alone
            // decides the outcome.
            reply(ex, ticketStatus, """{"upload_url":"$base/upload/r1.log.gz","object_name":"r1.log.gz"}""")
        }
        server.createContext("/upload/") { ex ->
            uploaded = ex.requestBody.readAllBytes()
            reply(ex, uploadStatus, "")
        }
        server.start()
        reporter = ProblemReporter(client = HttpDiagnosticsClient(baseUrl = base), logDir = logDir)
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        // -1 declares no body for an empty reply; otherwise the exact length is sent.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Test
    fun `send uploads the gzipped logs with a header and gives Sent`() = runBlocking {
        // The log is written into logDir before send, which reads it from there.
        File(logDir, "svd-debug.log").writeText("recording stalled at part 3\n")

        val result = reporter.send("KEY-1", "device-1", "it stopped")

        assertEquals(ReportResult.Sent("r1.log.gz"), result)
        // The note must appear as a JSON field in the ticket request body.
        assertTrue(ticketRequest.contains("\"note\":\"it stopped\""))
        // The upload is gzip. Unpacked, it starts with a report header line and ends with the log
        // text unchanged.
        val text = GZIPInputStream(uploaded!!.inputStream()).readBytes().toString(Charsets.UTF_8)
        assertTrue(text.startsWith("# SVD diagnostic report | app=3.0.18 |"), text)
        assertTrue(text.endsWith("recording stalled at part 3\n"), text)
    }

    @Test
    fun `refusals of the ticket or the upload map to their failures`() = runBlocking {
        // Each refused ticket status maps to its own failure, and the status is echoed in Failed.
        for ((code, reason) in listOf(
            403 to ReportFailure.NO_LICENSE,
            413 to ReportFailure.NOTE_TOO_LONG,
            429 to ReportFailure.RATE_LIMITED,
            503 to ReportFailure.SERVER_UNAVAILABLE,
        )) {
            ticketStatus = code
            assertEquals(ReportResult.Failed(reason, code), reporter.send("KEY-1", "device-1", ""))
        }
        ticketStatus = 200
        // With the ticket accepted, an upload answered with 500 also gives SERVER_UNAVAILABLE.
        uploadStatus = 500
        assertEquals(ReportResult.Failed(ReportFailure.SERVER_UNAVAILABLE, 500), reporter.send("KEY-1", "device-1", ""))
    }

    @Test
    fun `a note over the limit fails as too long without a call`() = runBlocking {
        // One character over MAX_NOTE_CHARS fails with status 0, and the ticket endpoint is never
        // called.
        val result = reporter.send("KEY-1", "device-1", "x".repeat(DiagnosticReport.MAX_NOTE_CHARS + 1))

        assertEquals(ReportResult.Failed(ReportFailure.NOTE_TOO_LONG, 0), result)
        assertEquals(0, ticketCalls)
    }
}
