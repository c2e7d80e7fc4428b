/*
 * Models a report outcome: Sent holds an object name, and Failed holds a reason and an HTTP code.
 */
package com.melnevio.diagnostics

sealed class ReportResult {
    data class Sent(val objectName: String): ReportResult()
    data class Failed(val reason: ReportFailure, val httpCode: Int): ReportResult()
}
