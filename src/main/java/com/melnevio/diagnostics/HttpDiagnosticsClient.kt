/*
 * Sends diagnostics in two steps over HttpURLConnection. requestUploadUrl POSTs the JSON from
 * DiagnosticsProtocol.requestJson and parses the reply into an UploadTicket. upload then sends the
 * raw bytes to that ticket's URL with the ticket's method and headers. Both run on Dispatchers.IO,
 * catch any Exception, log it and report code 0 instead of throwing.
 */
package com.melnevio.diagnostics

import com.melnevio.data.DebugLog
import com.melnevio.license.LicenseConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Продовая реализация на [HttpURLConnection].
 * [baseUrl] по умолчанию тот же, что у лицензии ([LicenseConfig.getServerUrl]).
 */
class HttpDiagnosticsClient(
    private val baseUrl: String = LicenseConfig.getServerUrl(),
    private val connectTimeoutMs: Int = LicenseConfig.SERVER_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = LicenseConfig.SERVER_READ_TIMEOUT_MS,
) : DiagnosticsClient {

    /**
     * A non-2xx status and a 2xx reply that parseTicket rejects both give Error with that status,
     * while exceptions give Error(0), which failureFor maps to NETWORK.
     */
    override suspend fun requestUploadUrl(req: UploadRequest): DiagnosticsClient.TicketResult =
        withContext(Dispatchers.IO) {
            try {
                // trimEnd lets a base URL ending in a slash join PATH without a doubled slash.
                val conn = (URL("${baseUrl.trimEnd('/')}${DiagnosticsProtocol.PATH}")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                }
                conn.outputStream.use { it.write(DiagnosticsProtocol.requestJson(req).toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // The error stream is closed without being read, and any failure while closing it
                // is ignored.
                if (code !in 200..299) {
                    runCatching { conn.errorStream?.close() }
                    return@withContext DiagnosticsClient.TicketResult.Error(code)
                }
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val ticket = DiagnosticsProtocol.parseTicket(body)
                if (ticket != null) DiagnosticsClient.TicketResult.Ok(ticket)
                else DiagnosticsClient.TicketResult.Error(code)
            } catch (e: Exception) {
                DebugLog.log("report", "upload-url request failed: ${e.javaClass.simpleName}: ${e.message}")
                DiagnosticsClient.TicketResult.Error(0)
            }
        }

    override suspend fun upload(ticket: UploadTicket, body: ByteArray): Int =
        withContext(Dispatchers.IO) {
            try {
                val conn = (URL(ticket.uploadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = ticket.method
                    doOutput = true
                    // Fixed-length mode sends a Content-Length of body.size and streams the body
                    // without buffering it whole.
                    setFixedLengthStreamingMode(body.size)
                    connectTimeout = 30_000
                    readTimeout = 120_000
                }
                // Request properties must be set before the output stream is opened, after which
                // the connection no longer accepts them.
                for ((k, v) in ticket.headers) conn.setRequestProperty(k, v)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                // The raw status is returned for the caller to judge, including non-2xx codes, and
                // 0 stands for an exception.
                runCatching { (if (code in 200..299) conn.inputStream else conn.errorStream)?.close() }
                code
            } catch (e: Exception) {
                DebugLog.log("report", "upload failed: ${e.javaClass.simpleName}: ${e.message}")
                0
            }
        }
}
