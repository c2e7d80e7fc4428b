package com.melnevio.diagnostics

import com.melnevio.data.DebugLog
import com.melnevio.version.VersionService
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a problem report: builds the gzipped [DiagnosticReport] from the logs in [logDir], asks
 * [client] for an upload ticket and uploads it. Whether the user may report is the caller's check.
 */
class ProblemReporter(
    private val client: DiagnosticsClient = HttpDiagnosticsClient(),
    private val appVersion: String = VersionService.CURRENT_VERSION,
    private val logDir: File = LogFolder.dir(),
    private val osName: String = System.getProperty("os.name").orEmpty(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** A note over [DiagnosticReport.MAX_NOTE_CHARS] fails as too long without a call (code 0). */
    suspend fun send(licenseKey: String, deviceId: String, note: String): ReportResult {
        if (note.length > DiagnosticReport.MAX_NOTE_CHARS) {
            return ReportResult.Failed(ReportFailure.NOTE_TOO_LONG, 0)
        }
        val report = withContext(io) { DiagnosticReport.build(logDir, appVersion, osName, Instant.now(), deviceId) }
        val ticket = when (val t = client.requestUploadUrl(UploadRequest(licenseKey, deviceId, appVersion, osName, note))) {
            is DiagnosticsClient.TicketResult.Ok -> t.ticket
            is DiagnosticsClient.TicketResult.Error -> return failed(t.httpCode)
        }
        val code = client.upload(ticket, report.gzip)
        if (code !in 200..299) return failed(code)
        DebugLog.log("report", "report sent: ${ticket.objectName} (${report.gzip.size} bytes, truncated=${report.truncated})")
        return ReportResult.Sent(ticket.objectName)
    }

    private fun failed(code: Int): ReportResult.Failed {
        DebugLog.log("report", "report failed: HTTP $code")
        return ReportResult.Failed(DiagnosticsProtocol.failureFor(code), code)
    }
}
