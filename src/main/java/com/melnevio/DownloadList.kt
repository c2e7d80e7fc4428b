/*
 * Draws the download card and the dialog that shows why a download failed. DownloadList lays out
 * the header actions, the empty-state prompt and one DownloadRow per item. Each row gets actions
 * built from a list-level callback and its item. A row's error button writes the item's id into
 * failedItemName and raises showFailureDialog; AppContent then opens ErrorDetailsDialog for that
 * id. Private helpers turn each DownloadState into a status line, a progress fraction, a clock
 * text and a size text.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadSourceLabel
import com.melnevio.domain.DownloadState
import com.melnevio.domain.classifyDownloadSource
import com.melnevio.domain.hasMeaningfulDetail
import com.melnevio.i18n.DownloadErrorText
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdModal
import com.melnevio.ui.svd
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The download list with join mode, clear completed and, when empty, the sample hint. */
@Composable
internal fun DownloadList(
    strings: Strings,
    language: Language,
    downloads: List<DownloadItem>,
    onCancelDownload: (String) -> Unit,
    onRemoveDownload: (String) -> Unit,
    onRetryDownload: (String) -> Unit,
    onClearCompleted: () -> Unit,
    onFeedback: (String, String, String?) -> Unit,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    onMergeSelectModeChange: (Boolean) -> Unit,
    onToggleMergeSelection: (String) -> Unit,
    onMergeSelected: () -> Unit,
    showFailureDialog: MutableState<Boolean>,
    failedItemName: MutableState<String?>,
    onTrySample: () -> Unit,
) {
    // One Card holds the header, the empty state and all rows.
    Card {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count in the title covers every item in any state.
            Text("${strings.downloads} (${downloads.size})", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (mergeSelectMode) {
                // Joining needs at least two picked items. The label is formatted with the current
                // selection size.
                SvdBtn(strings.mergeSelected.format(mergeSelection.size), onMergeSelected, enabled = mergeSelection.size >= 2)
                SvdBtn(strings.cancelSelection, { onMergeSelectModeChange(false) }, BtnVariant.SECONDARY)
            } else if (downloads.count { it.state is DownloadState.Completed } >= 2) {
                // Join mode is offered only when at least two downloads have completed.
                SvdBtn(strings.selectForMerge, { onMergeSelectModeChange(true) }, BtnVariant.SECONDARY)
            }
            // Shown when at least one item has finished, successfully or with an error.
            if (downloads.any { it.state is DownloadState.Completed || it.state is DownloadState.Error }) {
                SvdBtn(strings.clearCompleted, onClearCompleted, BtnVariant.SECONDARY)
            }
        }
        if (mergeSelectMode) Hint(strings.mergeHint)
        // The sample button calls onTrySample, which AppContent uses to fill the link field.
        if (downloads.isEmpty()) {
            Hint(strings.noDownloads, svd.text2)
            Hint(strings.noDownloadsHint)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Hint(strings.tryExampleHint)
                SvdBtn(strings.tryYoutubeSample, onTrySample, BtnVariant.SECONDARY)
            }
        }
        // Each row gets its own bound actions. Its error button records the item id before raising
        // the flag, so the dialog can find the item.
        downloads.forEach { item ->
            DownloadRow(
                strings, language, item, mergeSelectMode, mergeSelection,
                DownloadCancelAction(onCancelDownload, item),
                DownloadRetryAction(onRetryDownload, item),
                DownloadRemoveAction(onRemoveDownload, item),
                DownloadToggleMergeAction(onToggleMergeSelection, item),
                DownloadFeedbackAction(onFeedback, item),
                onShowError = {
                    failedItemName.value = item.id
                    showFailureDialog.value = true
                },
            )
        }
    }
}

/** One download: name, state line, progress, and the actions its state allows. */
@Composable
private fun DownloadRow(
    strings: Strings,
    language: Language,
    item: DownloadItem,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onRemove: () -> Unit,
    onToggleMerge: () -> Unit,
    onFeedback: (String, String?) -> Unit,
    onShowError: () -> Unit,
) {
    // Read once so the type checks below can smart-cast it.
    val state = item.state
    // Every state other than Completed and Error counts as active: Idle, Preparing, Downloading,
    // Converting and Merging.
    val active = state !is DownloadState.Completed && state !is DownloadState.Error
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // In join mode, only completed items can be ticked.
            if (mergeSelectMode && state is DownloadState.Completed) {
                Checkbox(checked = item.id in mergeSelection, onCheckedChange = { onToggleMerge() })
            }
            Column(Modifier.weight(1f)) {
                // Limited to one line.
                Text(displayName(item), style = MaterialTheme.typography.bodyMedium, color = svd.text, maxLines = 1)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items that came from a watch show a part badge beside the status.
                    item.watchPart?.let { Chip(strings.watchPartBadge.format(it), svd.link, svd.linkBg) }
                    // The status line turns red for errors and may wrap to two lines.
                    Hint(stateLine(strings, language, item), if (state is DownloadState.Error) svd.danger else svd.text3, maxLines = 2)
                }
            }
            // The 1-based position in the selection. With selection [b, a], item a shows "2" and
            // item b shows "1".
            val order = mergeSelection.indexOf(item.id)
            if (mergeSelectMode && order >= 0) Chip("${order + 1}", svd.text, svd.chip)
            when {
                // Active items can be cancelled. A live recording shows "stop recording" instead.
                active -> SvdBtn(
                    if (state is DownloadState.Downloading && state.isLive) strings.stopRecording else strings.cancel,
                    onCancel, BtnVariant.DANGER,
                )
                state is DownloadState.Error -> {
                    // Retry needs canRetry and is never offered for merge jobs. The details button
                    // is always there for errors.
                    if (item.canRetry && item.source != "merge") SvdBtn(strings.retry, onRetry)
                    SvdBtn(strings.errorDetailButton, onShowError, BtnVariant.SECONDARY)
                }
            }
            // Delete appears only for finished or failed items, so a running item has to be
            // cancelled first.
            if (!active) SvdBtn(strings.delete, onRemove, BtnVariant.SECONDARY)
        }
        // States without progress, such as live recording, show no bar. Values are clamped to
        // 0..1.
        progressOf(state)?.let { p ->
            LinearProgressIndicator(progress = { p.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = svd.accent, trackColor = svd.chip)
        }
        // Feedback is asked only for completed downloads.
        if (state is DownloadState.Completed) FeedbackLine(strings, item.feedback, onFeedback)
    }
}

/** Asks whether the download was what the user wanted; a "no" asks for the reason. */
@Composable
private fun FeedbackLine(strings: Strings, feedback: String?, onFeedback: (String, String?) -> Unit) {
    // Local state: pressing ✗ switches the row to the list of reasons.
    var askReason by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        when {
            // Once feedback has been stored, only the thank-you line appears.
            feedback != null -> Hint(strings.feedbackThanks, svd.ok)
            askReason -> {
                Hint(strings.feedbackReasonPrompt)
                // Each chip sends "negative" with its reason key, for example "quality".
                listOf(
                    "wrong_video" to strings.feedbackReasonWrongVideo,
                    "quality" to strings.feedbackReasonQuality,
                    "failed" to strings.feedbackReasonFailed,
                    "other" to strings.feedbackReasonOther,
                ).forEach { (reason, label) -> Chip(label, svd.text, svd.chip) { onFeedback("negative", reason) } }
            }
            else -> {
                Hint(strings.feedbackPrompt)
                // Positive feedback is sent at once, without a reason.
                Chip("✓", svd.ok, svd.chip) { onFeedback("positive", null) }
                // Negative feedback waits for a reason to be picked.
                Chip("✗", svd.danger, svd.chip) { askReason = true }
            }
        }
    }
}

/** The error-details dialog of a failed download: what was asked for and what went wrong. */
@Composable
internal fun ErrorDetailsDialog(strings: Strings, language: Language, item: DownloadItem, downloadDir: String, onDismiss: () -> Unit) {
    // Null unless the item is in the error state. The error rows below then drop out.
    val error = item.state as? DownloadState.Error
    // Every known source maps to localised text. Unknown sources show their raw value.
    val source = when (val s = classifyDownloadSource(item.source)) {
        DownloadSourceLabel.Extension -> strings.detailSourceExtension
        DownloadSourceLabel.Manual -> strings.detailSourceManual
        DownloadSourceLabel.Clipboard -> strings.detailSourceClipboard
        DownloadSourceLabel.Scheduled -> strings.detailSourceScheduled
        DownloadSourceLabel.Watch -> strings.detailSourceWatch
        DownloadSourceLabel.Merge -> strings.detailSourceMerge
        is DownloadSourceLabel.Raw -> s.value
    }
    // listOfNotNull skips the optional rows that are null. Type, source, URL and save location
    // always appear.
    val rows = listOfNotNull(
        strings.detailTypeLabel to if (item.isLive) strings.detailTypeLive else strings.detailTypeVideo,
        strings.detailSourceLabel to source,
        strings.detailUrlLabel to item.url,
        item.formatName?.let { strings.detailFormatLabel to it },
        item.fileName?.let { strings.detailFileNameLabel to it },
        item.referer?.let { strings.detailRefererLabel to it },
        strings.detailSaveLocationLabel to downloadDir,
        item.createdAtEpochMs.takeIf { it > 0 }?.let {
            // A positive timestamp is shown in the local time zone as year-month-day
            // hours:minutes.
            strings.detailCreatedAtLabel to DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
        },
        error?.let { strings.detailErrorLabel to errorText(language, it) },
        error?.detail?.takeIf { hasMeaningfulDetail(error.message, it) }?.let { "" to it },
    )
    // The rows sit inside a SelectionContainer, so the user can copy any value.
    SvdModal(
        title = strings.errorDetailTitle,
        onDismiss = onDismiss,
        content = {
            SelectionContainer {
                // Capped at 420 dp tall and scrolls beyond that.
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The detail row has an empty label, so only its value is printed.
                    rows.forEach { (label, value) ->
                        if (label.isNotEmpty()) Hint(label)
                        Text(value, style = MaterialTheme.typography.bodySmall, color = svd.text)
                    }
                    // Adds a referer tip when the message contains "403", or "Referer" in any
                    // case.
                    if (error?.message?.contains("403") == true || error?.message?.contains("Referer", true) == true) {
                        Hint(strings.refererHint, svd.warn)
                    }
                }
            }
        },
        actions = { SvdBtn(strings.close, onDismiss) },
    )
}

/** The item's file name, or else the last part of its URL. */
private fun displayName(item: DownloadItem): String =
    item.fileName?.takeIf { it.isNotBlank() }
        ?: (item.state as? DownloadState.Completed)?.filePath?.let { File(it).name }
        ?: item.url.substringAfterLast('/').ifBlank { item.url }

/** The error in the user's language when its code is known. */
private fun errorText(language: Language, error: DownloadState.Error): String =
    error.code?.let { DownloadErrorText.of(it, language) } ?: error.message

/** State, percentage, speed, size or error of one item as one line. */
private fun stateLine(strings: Strings, language: Language, item: DownloadItem): String = when (val s = item.state) {
    // Idle items read as waiting.
    DownloadState.Idle -> strings.waiting
    // Preparing after at least one retry reads as retrying.
    DownloadState.Preparing -> if (item.retryCount > 0) strings.retrying else strings.preparing
    is DownloadState.Downloading -> if (s.isLive) {
        // A live line has the recording label, the elapsed time and the speed, leaving out the
        // missing ones, and ends with a note that the file appears when recording stops.
        listOfNotNull(strings.recording, s.elapsedSeconds?.let { "${strings.recordingElapsed} ${clock(it)}" }, s.speed.ifBlank { null },
            strings.liveFileAppearsWhenDone).joinToString(" · ")
    } else {
        // Download progress is already in percent. Blank parts are dropped, so "Downloading",
        // "42%", "" and "1:00" become "Downloading · 42% · 1:00".
        listOf(strings.downloading, "${s.progress.toInt()}%", s.speed, s.eta).filter { it.isNotBlank() }.joinToString(" · ")
    }
    is DownloadState.Converting -> "${strings.converting} ${(s.progress * 100).toInt()}%"
    is DownloadState.Merging -> listOfNotNull(
        "${strings.merging} ${(s.progress * 100).toInt()}%",
        s.remainingSeconds?.let { strings.mergeRemaining.format(clock(it)) },
    ).joinToString(" · ")
    is DownloadState.Completed -> listOfNotNull(
        strings.completed,
        File(s.filePath).takeIf { it.isFile }?.let { sizeText(it.length()) },
        s.qualityRatio?.takeIf { it < DownloadState.INCOMPLETE_RATIO }?.let { strings.recordingMostlyEmpty },
    ).joinToString(" · ")
    is DownloadState.Error -> listOfNotNull(
        errorText(language, s),
        if (item.retryCount >= item.maxRetries && item.maxRetries > 0) strings.maxRetriesExceeded else null,
    ).joinToString(" · ")
}

/** Progress of a running state as 0..1 (downloads report percent), or null when it has none. */
private fun progressOf(state: DownloadState): Float? = when (state) {
    is DownloadState.Downloading -> if (state.isLive) null else state.progress / 100f
    is DownloadState.Converting -> state.progress
    is DownloadState.Merging -> state.progress
    else -> null
}

/** Seconds as h:mm:ss or m:ss. */
private fun clock(seconds: Long): String {
    // 3725 seconds gives h = 1.
    val h = seconds / 3600
    // The remainder within the hour, in minutes: 3725 gives 2.
    val m = seconds % 3600 / 60
    // Leftover seconds: 3725 gives 5.
    val s = seconds % 60
    // 3725 becomes "1:02:05". 125 has no hours and becomes "2:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** A byte count in KB, MB or GB. */
private fun sizeText(bytes: Long): String = when {
    // 1L shl 30 is 1073741824 bytes, so 1610612736 bytes shows as "1.5 GB".
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1L shl 30).toDouble())
    // 1572864 bytes is 1.5 × 1048576 and shows as "1.5 MB". Smaller sizes are shown in KB without
    // decimals, so 2048 bytes is "2 KB".
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    else -> "%.0f KB".format(bytes / 1024.0)
}
