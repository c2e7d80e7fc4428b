/*
 * Shows a modal where the caller-supplied state drives everything: the dialog never sends a report
 * itself. It only hands the typed note to onSubmit. The caller moves the state through Sending to
 * Sent or Failed. failureText turns the reason carried by a failed state into the line shown under
 * the field.
 */
package com.melnevio.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnevio.i18n.Strings
import com.melnevio.presentation.MainViewModel.ProblemReportState
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdModal
import com.melnevio.ui.svd

/**
 * The problem-report form: an optional note (up to [DiagnosticReport.MAX_NOTE_CHARS]), Send, the
 * sending state, and "Open log folder". Unlicensed users get the e-mail instructions instead.
 */
@Composable
fun ProblemReportDialog(
    strings: Strings,
    state: ProblemReportState,
    isLicensed: Boolean,
    onSubmit: (String) -> Unit,
    onOpenLogs: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept in remembered state, so the note survives recompositions caused by state changes but
    // starts empty again whenever the dialog re-enters composition.
    var note by remember { mutableStateOf("") }
    // Busy only in Sending; it disables both the field and the Send button, so a second submit
    // cannot start while one is in flight.
    val busy = state == ProblemReportState.Sending
    SvdModal(
        title = strings.reportDialogTitle,
        onDismiss = onDismiss,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The unlicensed branch shows neither the note field nor any status line, and the
                // Send action below is hidden too, so the report state is never displayed here.
                if (!isLicensed) {
                    Text(strings.reportNoLicenseBody, color = svd.text2)
                } else {
                    Text(strings.reportDialogBody, style = MaterialTheme.typography.bodySmall, color = svd.text2)
                    // onValueChange truncates with take: with a limit of L, pasting L + 500
                    // characters keeps the first L, and the counter reads L/L. The field also
                    // locks once the state is Sent, so the note that went out cannot be edited.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(DiagnosticReport.MAX_NOTE_CHARS) },
                        label = { Text(strings.reportNoteLabel) },
                        placeholder = { Text(strings.reportNotePlaceholder) },
                        supportingText = { Text("${note.length}/${DiagnosticReport.MAX_NOTE_CHARS}") },
                        enabled = !busy && state != ProblemReportState.Sent,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                    )
                    // Exhaustive over the sealed state; Idle adds nothing, so the column ends at
                    // the field.
                    when (state) {
                        ProblemReportState.Idle -> Unit
                        ProblemReportState.Sending -> Text(strings.reportSending, color = svd.text2)
                        ProblemReportState.Sent -> Text(strings.reportSent, color = svd.ok)
                        is ProblemReportState.Failed -> Text(failureText(strings, state.reason), color = svd.danger)
                    }
                }
            }
        },
        actions = {
            SvdBtn(strings.openLogFolder, onClick = onOpenLogs, variant = BtnVariant.SECONDARY)
            SvdBtn(strings.close, onClick = onDismiss, variant = BtnVariant.SECONDARY)
            if (isLicensed && state != ProblemReportState.Sent) {
                // Shown only while not Sent, so the same dialog cannot resend after success.
                // onSubmit receives the note as typed, which may be empty.
                SvdBtn(
                    if (busy) strings.reportSending else strings.reportSend,
                    onClick = { onSubmit(note) },
                    enabled = !busy,
                )
            }
        },
    )
}

/**
 * An expression when with no else branch: adding a ReportFailure constant stops this from
 * compiling until it is mapped to a string.
 */
private fun failureText(strings: Strings, reason: ReportFailure): String = when (reason) {
    ReportFailure.NO_LICENSE -> strings.reportErrorNoLicense
    ReportFailure.RATE_LIMITED -> strings.reportErrorRateLimited
    ReportFailure.NOTE_TOO_LONG -> strings.reportErrorNoteTooLong
    ReportFailure.SERVER_UNAVAILABLE -> strings.reportErrorUnavailable
    ReportFailure.NETWORK -> strings.reportErrorNetwork
    ReportFailure.FAILED -> strings.reportErrorFailed
}
