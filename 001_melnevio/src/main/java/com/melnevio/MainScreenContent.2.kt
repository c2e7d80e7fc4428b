package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.melnevio.analytics.AmplitudeService
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.i18n.Language
import com.melnevio.presentation.MainViewModel

// Screen callbacks that pass user actions on to the view model.
@Suppress("LongMethod")
@Composable
fun MainScreenContent(viewModel: MainViewModel) {
    // This flag is kept with remember so it survives recomposition. In the code shown it is only
    // ever set back to false.
    var showProblemReport by remember { mutableStateOf(false) }

    val onQueryVideo: (String) -> Unit = { url ->
        viewModel.queryVideo(url = url)
    }

    val onSelectFormat: (VideoFormat?) -> Unit = { format ->
        viewModel.selectFormat(format)
    }

    val onStartDownloadFromQuery: (String?) -> Unit = { fileName ->
        viewModel.startDownloadFromQuery(fileName = fileName)
    }

    val onStartDownload: (String, String?, String?) -> Unit = { url, fileName, referer ->
        viewModel.startDownload(url = url, fileName = fileName, referer = referer)
    }

    val onCancelDownload: (String) -> Unit = { id ->
        viewModel.cancelDownload(id)
    }

    val onRemoveDownload: (String) -> Unit = { id ->
        viewModel.removeDownload(id)
    }

    val onRetryDownload: (String) -> Unit = { id: String ->
        viewModel.retryDownload(id)
    }

    val onMergeSelectMode: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setMergeSelectMode(enabled)
    }

    val onToggleMergeSelection: (String) -> Unit = { id: String ->
        viewModel.toggleMergeSelection(id)
    }

    // The sentiment and reason are passed through as raw strings. The reason may be null.
    val onSubmitDownloadFeedback: (String, String, String?) -> Unit = { recordId: String, sentiment: String, reason: String? ->
        viewModel.submitDownloadFeedback(recordId, sentiment, reason)
    }

    val onAutoRetryEnabled: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setAutoRetryEnabled(enabled)
    }

    val onMaxRetries: (Int) -> Unit = { count: Int ->
        viewModel.setMaxRetries(count)
    }

    // A null value is passed through to the view model unchanged.
    val onWatchDefaultKeep: (Int?) -> Unit = { keep: Int? ->
        viewModel.setWatchDefaultKeep(keep)
    }

    val onClipboardMonitorEnabled: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setClipboardMonitorEnabled(enabled)
    }

    val onAutoFillFilenameEnabled: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setAutoFillFilenameEnabled(enabled)
    }

    val onAutoQueryEnabled: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setAutoQueryEnabled(enabled)
    }

    val onOrganizeByDomain: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setOrganizeByDomain(enabled)
    }

    val onOrganizeByChannel: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setOrganizeByChannel(enabled)
    }

    // The language is stored as a user property first and then tracked as an event, both keyed by
    // the language code.
    val onLanguageSelected: (Language) -> Unit = { lang: Language ->
        viewModel.setLanguage(lang)
        AmplitudeService.setUserProperties(mapOf("language" to lang.code))
        AmplitudeService.track(
            "language_changed",
            mapOf("language" to lang.code),
        )
    }

    val onPreferredBrowser: (String) -> Unit = { browser ->
        viewModel.setPreferredBrowser(browser)
    }

    // Returns null when the view model reports no error; otherwise returns the error's enum name,
    // so the caller gets a string and not the error type. Renaming an enum constant changes what
    // the caller receives.
    val onAddSchedule: (String, String?, String?, Long, Long?) -> String? = { scheduleUrl, scheduleFileName, scheduleReferer, startAtMs, stopAtMs ->
        val err = viewModel.addSchedule(
            url = scheduleUrl,
            fileName = scheduleFileName,
            referer = scheduleReferer,
            startAtMs = startAtMs,
            stopAtMs = stopAtMs,
        )
        err?.name
    }

    val onCancelSchedule: (String) -> Unit = { id ->
        viewModel.cancelSchedule(id)
    }

    val onRemoveSchedule: (String) -> Unit = { id: String ->
        viewModel.removeSchedule(id)
    }

    val onWatchSort: (WatchSort) -> Unit = { sort ->
        viewModel.setWatchSort(sort)
    }
    val onWatchQuery: (String) -> Unit = { query -> viewModel.setWatchQuery(query) }
    // The view model's result is passed through as an untyped Pair, so callers must cast both
    // parts themselves.
    val onAddWatches: (String, Long, Int, WatchTrimSetting) -> Pair<*, *> = { urlsText, intervalMs, retries, trim ->
        viewModel.addWatches(urlsText = urlsText, intervalMs = intervalMs, retries = retries, trim = trim)
    }
    // The trim setting is split into its keep and mode fields, because the view model takes them
    // as separate arguments.
    val onSetWatchTrim: (String, WatchTrimSetting) -> Unit = { id, trim ->
        viewModel.setWatchTrim(id = id, trimKeep = trim.keep, trimMode = trim.mode)
    }
    val onPauseWatch: (String) -> Unit = { id -> viewModel.pauseWatch(id) }
    val onResumeWatch: (String) -> Unit = { id -> viewModel.resumeWatch(id) }
    val onRemoveWatch: (String) -> Unit = { id -> viewModel.removeWatch(id) }

    val onSendProblemReport: (String) -> Unit = { note ->
        viewModel.sendProblemReport(note)
    }
    // The local dialog flag is cleared before the view model state is reset, so the problem report
    // is hidden in the same step that discards it.
    val onResetProblemReport: () -> Unit = {
        showProblemReport = false
        viewModel.resetProblemReport()
    }

}
