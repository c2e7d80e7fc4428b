/*
 * Builds the main desktop screen from parameters and callbacks, and defines the small building
 * blocks (Card, StepTitle, Hint, Chip, Banner, Gap) that the download list also uses. The URL,
 * file name and referer arrive as MutableState objects. LinkStep, SaveStep and the download button
 * write to them directly, so every change is visible to whoever owns them. Two effects watch those
 * fields and the query result: one checks a link once it has stopped changing, and the other
 * copies the video title into an empty file name. The schedule, watch and error-details dialogs
 * are drawn after the main layout and open through boolean flags. The error-details dialog finds
 * its item by id through failedItemName.
 */
package com.melnevio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.i18n.DownloadErrorText
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdModal
import com.melnevio.ui.svd
import kotlinx.coroutines.delay

/** Filled into the URL field by the "try a sample" button of the empty download list. */
private const val SAMPLE_URL = "https://www.youtube.com/watch?v=jNQXAC9IVRw"

/** Query errors that a retry with Chrome's cookies may fix. */
private val COOKIE_ERRORS = setOf(
    DownloadErrorCode.COOKIE_ACCESS,
    DownloadErrorCode.COOKIE_ACCESS_SAFARI,
    DownloadErrorCode.BROWSER_RUNNING,
    DownloadErrorCode.LOGIN_REQUIRED,
    DownloadErrorCode.ACCESS_FORBIDDEN,
)

/**
 * The main screen: header with licence state and settings, the banners, the link / quality /
 * save-to steps, then the download list, schedules and watched channels. Holds only the state of
 * its own controls (open dialogs, text of dialog fields); everything else comes from [AppSurface].
 * [failedItemName] holds the id of the download whose error details are shown.
 */
@Composable
internal fun AppContent(
    strings: Strings,
    titleBarInset: Dp,
    language: Language,
    isLicensed: Boolean,
    isTrial: Boolean,
    isTrialExpired: Boolean,
    trialDaysRemaining: Int,
    trialDownloadsRemaining: Int,
    trialDailyLimit: Int,
    onLanguageChange: (Language) -> Unit,
    onShowLicenseDialog: () -> Unit,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    onClipboardMonitorChange: (Boolean) -> Unit,
    onAutoFillFilenameChange: (Boolean) -> Unit,
    onAutoQueryChange: (Boolean) -> Unit,
    onOrganizeByDomainChange: (Boolean) -> Unit,
    onOrganizeByChannelChange: (Boolean) -> Unit,
    onAutoRetryChange: (Boolean) -> Unit,
    onMaxRetriesChange: (Int) -> Unit,
    watchDefaultKeep: Int?,
    onWatchDefaultKeepChange: (Int?) -> Unit,
    preferredBrowser: String?,
    onPreferredBrowserChange: (String) -> Unit,
    onOpenSystemSettings: () -> Unit,
    appVersion: String,
    onOpenLogFolder: () -> Unit,
    onSendProblemReport: () -> Unit,
    upgradeHookKey: String?,
    settingsMenuExpanded: MutableState<Boolean>,
    onDismissUpgradeHook: () -> Unit,
    onUpgradeHookCta: () -> Unit,
    onClearVideoQuery: () -> Unit,
    downloadDir: String,
    videoQueryResult: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    onSelectFolder: () -> Unit,
    onOpenFolder: () -> Unit,
    onQueryVideo: (String) -> Unit,
    onSelectFormat: (VideoFormat) -> Unit,
    onCancelVideoQuery: () -> Unit,
    onDownload: (String, String, String?) -> Unit,
    onDismissClipboard: () -> Unit,
    onDownloadFromQuery: (String) -> Unit,
    onRetryWithChrome: () -> Unit,
    onSchedule: (String, String, String?, Long, Long?) -> String?,
    onWatch: (String, Long, Int?, WatchTrimSetting) -> Pair<String, Triple<Int, Int, Int>>?,
    cookieNudgeVisible: Boolean,
    installedBrowsers: List<String>,
    onDismissCookieNudge: () -> Unit,
    onInstallChrome: () -> Unit,
    urlState: MutableState<String>,
    fileNameState: MutableState<String>,
    refererState: MutableState<String>,
    watchTotalCount: Int,
    watches: List<WatchRow>,
    watchSort: WatchSort,
    onWatchSortChange: (WatchSort) -> Unit,
    watchQuery: String,
    onWatchQueryChange: (String) -> Unit,
    onPauseWatch: (String) -> Unit,
    onResumeWatch: (String) -> Unit,
    onRemoveWatch: (String) -> Unit,
    onWatchTrimChange: (String, WatchTrimSetting?) -> Unit,
    onMergeSelectModeChange: (Boolean) -> Unit,
    schedules: List<ScheduledRecording>,
    onCancelSchedule: (String) -> Unit,
    onRemoveSchedule: (String) -> Unit,
    downloads: List<DownloadItem>,
    onCancelDownload: (String) -> Unit,
    onRemoveDownload: (String) -> Unit,
    onRetryDownload: (String) -> Unit,
    onClearCompleted: () -> Unit,
    onSampleTried: () -> Unit,
    onFeedback: (String, String, String?) -> Unit,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    onToggleMergeSelection: (String) -> Unit,
    onMergeSelected: () -> Unit,
    showFailureDialog: MutableState<Boolean>,
    failedItemName: MutableState<String?>,
) {
    // Reads and writes go through the caller's state, so clearing url here also clears it for the
    // caller and for LinkStep.
    var url by urlState
    var fileName by fileNameState
    // Remembered only while AppContent stays in composition, so a dialog left open is closed again
    // if the screen is rebuilt.
    var showScheduleDialog by remember { mutableStateOf(false) }
    var showWatchDialog by remember { mutableStateOf(false) }

    // Auto-query: a link that stays unchanged for a moment is checked, unless this link's formats
    // are already shown or a check is running.
    val currentResult by rememberUpdatedState(videoQueryResult)
    LaunchedEffect(url, autoQueryEnabled) {
        val link = url.trim()
        // A prefix test on the trimmed text, so "https" links pass too. Switching the setting off
        // restarts the effect, and the effect then ends here.
        if (!autoQueryEnabled || !link.startsWith("http")) return@LaunchedEffect
        // Cancelled if url or the setting changes during the wait. That cancellation is what turns
        // this effect into a debounce.
        delay(700)
        // Read after the delay through rememberUpdatedState, so it sees the newest result rather
        // than the one from when the effect started. The comparison uses the trimmed link, so
        // trailing spaces do not trigger a second check.
        val shown = (currentResult as? VideoQueryResult.Formats)?.queriedUrl == link
        // A null result is not loading, so an empty screen queries. A check already in flight, or
        // formats already shown for this link, suppress the call.
        if (!shown && currentResult?.isLoading() != true) onQueryVideo(link)
    }
    // Auto-fill: the video's title becomes the file name while the field is empty.
    LaunchedEffect(videoQueryResult, autoFillFilenameEnabled) {
        // A name the user typed is never overwritten. Because the effect is keyed on the result,
        // every new result tries again while the field is still blank.
        if (!autoFillFilenameEnabled || fileName.isNotBlank()) return@LaunchedEffect
        // Only these two result kinds carry a title. All others leave the file name alone.
        val title = when (val r = videoQueryResult) {
            is VideoQueryResult.Formats -> r.title
            is VideoQueryResult.Extracted -> r.title
            else -> null
        }
        if (!title.isNullOrBlank()) fileName = title
    }

    // The top inset keeps the header clear of the window's title-bar area.
    Column(Modifier.fillMaxSize().padding(top = titleBarInset)) {
        // The settings menu is passed as the trailing lambda, so Header draws it in the same Box
        // as the settings button.
        Header(
            strings, isLicensed, isTrial, isTrialExpired, trialDaysRemaining,
            trialDownloadsRemaining, trialDailyLimit, onShowLicenseDialog, isDarkTheme, onToggleTheme,
            settingsMenuExpanded,
        ) {
            // Gets the same settingsMenuExpanded state that the header button toggles and the
            // cookie banner's "open settings" button sets.
            SettingsMenu(
                strings, language, onLanguageChange, isDarkTheme, onToggleTheme,
                clipboardMonitorEnabled, autoFillFilenameEnabled, autoQueryEnabled, organizeByDomain,
                organizeByChannel, autoRetryEnabled, maxRetries, onClipboardMonitorChange,
                onAutoFillFilenameChange, onAutoQueryChange, onOrganizeByDomainChange,
                onOrganizeByChannelChange, onAutoRetryChange, onMaxRetriesChange, watchDefaultKeep,
                onWatchDefaultKeepChange, preferredBrowser, installedBrowsers, onPreferredBrowserChange,
                onOpenSystemSettings, appVersion, onOpenLogFolder, onSendProblemReport,
                onShowLicenseDialog, settingsMenuExpanded,
            )
        }
        Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null key means no upgrade prompt. Keys that upgradeHookText does not know fall
            // back to the generic upgrade text.
            if (upgradeHookKey != null) {
                Banner(upgradeHookText(strings, upgradeHookKey), svd.linkBg) {
                    SvdBtn(strings.upgradeHookCta, onUpgradeHookCta)
                    SvdBtn(strings.upgradeHookDismiss, onDismissUpgradeHook, BtnVariant.SECONDARY)
                }
            }
            if (cookieNudgeVisible) {
                // Title and body are joined with a newline into one Text.
                Banner(strings.cookieNudgeTitle + "\n" + strings.cookieNudgeBody, svd.card) {
                    // Offered only when no installed browser has the id "chrome".
                    if ("chrome" !in installedBrowsers) SvdBtn(strings.cookieNudgeInstallChrome, onInstallChrome)
                    // One switch button for each installed browser except the preferred one. When
                    // preferredBrowser is null, every browser gets a button. With [chrome,
                    // firefox] installed and "chrome" preferred, only a button for "Firefox"
                    // appears.
                    installedBrowsers.filter { it != preferredBrowser }.forEach { b ->
                        SvdBtn(strings.cookieNudgeSwitchTo.format(browserLabel(b)), { onPreferredBrowserChange(b) }, BtnVariant.SECONDARY)
                    }
                    // Opens the settings menu by setting the shared flag instead of calling a
                    // callback.
                    SvdBtn(strings.cookieNudgeOpenSettings, { settingsMenuExpanded.value = true }, BtnVariant.SECONDARY)
                    SvdBtn(strings.cookieNudgeDismiss, onDismissCookieNudge, BtnVariant.SECONDARY)
                }
            }
        }
        // Two columns of equal weight, and each one scrolls on its own.
        Row(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                LinkStep(
                    strings, language, urlState, videoQueryResult, selectedFormat, onQueryVideo, onSelectFormat,
                    onCancelVideoQuery, onClearVideoQuery, onDismissClipboard, onRetryWithChrome, onOpenSystemSettings,
                    refererState,
                )
                SaveStep(
                    strings, fileNameState, autoFillFilenameEnabled, videoQueryResult, downloadDir, onSelectFolder,
                    onOpenFolder,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SvdBtn(
                        strings.download,
                        {
                            // An Extracted result already holds what to fetch, so only the file
                            // name is passed. Otherwise the trimmed link, the name and the referer
                            // are passed, with a blank referer sent as null.
                            if (videoQueryResult is VideoQueryResult.Extracted) onDownloadFromQuery(fileName.trim())
                            else onDownload(url.trim(), fileName.trim(), refererState.value.trim().ifBlank { null })
                            // The arguments were captured before this point, so clearing the
                            // shared fields resets the form without touching the request just
                            // sent.
                            url = ""
                            fileName = ""
                            refererState.value = ""
                            // Also drops any pending clipboard suggestion once its link has been
                            // used.
                            onDismissClipboard()
                        },
                        enabled = url.isNotBlank() && videoQueryResult?.isLoading() != true,
                    )
                    // Opens the dialog, which reads the current link, name and referer.
                    SvdBtn(strings.scheduleButton, { showScheduleDialog = true }, BtnVariant.SECONDARY)
                    // The watch dialog takes only the link and the default keep count.
                    SvdBtn(strings.watchButton, { showWatchDialog = true }, BtnVariant.SECONDARY)
                }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                DownloadList(
                    strings, language, downloads, onCancelDownload, onRemoveDownload, onRetryDownload,
                    onClearCompleted, onFeedback, mergeSelectMode, mergeSelection, onMergeSelectModeChange,
                    onToggleMergeSelection, onMergeSelected, showFailureDialog, failedItemName,
                    onTrySample = {
                        url = SAMPLE_URL
                        onSampleTried()
                    },
                )
                // The schedule card is left out entirely while there are no schedules.
                if (schedules.isNotEmpty()) ScheduleList(strings, schedules, onCancelSchedule, onRemoveSchedule)
                // Tested on the total count rather than on watches, so the list can stay on screen
                // when watches is empty but the total is positive.
                if (watchTotalCount > 0) {
                    WatchList(
                        strings, watchTotalCount, watches, watchSort, onWatchSortChange, watchQuery, onWatchQueryChange,
                        onPauseWatch, onResumeWatch, onRemoveWatch, onWatchTrimChange,
                    )
                }
            }
        }
    }

    // The dialog gets plain values of link, name and referer as of this composition. Its dismiss
    // lambda only lowers the local flag.
    if (showScheduleDialog) {
        ScheduleDialog(strings, url, fileName, refererState.value, onSchedule) { showScheduleDialog = false }
    }
    if (showWatchDialog) {
        WatchDialog(strings, url, watchDefaultKeep, onWatch) { showWatchDialog = false }
    }
    // Looked up by id on every recomposition. If the item has been removed, failed is null and the
    // dialog stays hidden even while showFailureDialog is true.
    val failed = downloads.firstOrNull { it.id == failedItemName.value }
    if (showFailureDialog.value && failed != null) {
        // Closing resets both the flag and the id, so the next error button starts from a clean
        // state.
        ErrorDetailsDialog(strings, language, failed, downloadDir) {
            showFailureDialog.value = false
            failedItemName.value = null
        }
    }
}

/** App name, licence badge or upgrade button, theme switch and the settings button with its [menu]. */
@Composable
private fun Header(
    strings: Strings,
    isLicensed: Boolean,
    isTrial: Boolean,
    isTrialExpired: Boolean,
    trialDaysRemaining: Int,
    trialDownloadsRemaining: Int,
    trialDailyLimit: Int,
    onShowLicenseDialog: () -> Unit,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    settingsMenuExpanded: MutableState<Boolean>,
    menu: @Composable () -> Unit,
) {
    // The toolbar row: the title column takes the spare width and pushes the badge and buttons to
    // the right.
    Row(
        Modifier.fillMaxWidth().background(svd.toolbar).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1 lets the name and subtitle absorb all remaining width.
        Column(Modifier.weight(1f)) {
            Text(strings.appName, style = MaterialTheme.typography.titleLarge, color = svd.text)
            Text(strings.appSubtitle, style = MaterialTheme.typography.bodySmall, color = svd.text3)
        }
        when {
            // The when tests in order: a licence wins over an expired or running trial. If none of
            // the three flags is set, no chip is drawn. The PRO chip has no click action.
            isLicensed -> Chip("PRO", svd.ok, svd.okBg)
            // The expired chip opens the licence dialog when clicked.
            isTrialExpired -> Chip(strings.trialExpired, svd.danger, svd.dangerBg, onShowLicenseDialog)
            // Shows days left and downloads left out of the daily limit, for example "… · 3 · …
            // 2/5" with 3 days and 2 of 5 downloads remaining.
            isTrial -> Chip(
                "${strings.trialMode} · ${strings.trialDaysRemaining}: $trialDaysRemaining · " +
                    "${strings.trialDownloadsRemaining}: $trialDownloadsRemaining/$trialDailyLimit",
                svd.link, svd.linkBg, onShowLicenseDialog,
            )
        }
        // Shown whenever there is no licence, next to any trial chip.
        if (!isLicensed) SvdBtn(strings.upgradeToPro, onShowLicenseDialog)
        TextButton(onClick = onToggleTheme) {
            // The label names the theme that a click switches to, not the current one.
            Text(if (isDarkTheme) strings.themeLight else strings.themeDark, color = svd.text2)
        }
        // The Box gives the menu the settings button as its anchor in the layout.
        Box {
            SvdBtn(strings.settingsLabel, { settingsMenuExpanded.value = !settingsMenuExpanded.value }, BtnVariant.SECONDARY)
            menu()
        }
    }
}

/** Step 1 and 2: the link with its check, the result of the check and the format list. */
@Composable
private fun LinkStep(
    strings: Strings,
    language: Language,
    urlState: MutableState<String>,
    result: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    onQueryVideo: (String) -> Unit,
    onSelectFormat: (VideoFormat) -> Unit,
    onCancelVideoQuery: () -> Unit,
    onClearVideoQuery: () -> Unit,
    onDismissClipboard: () -> Unit,
    onRetryWithChrome: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    refererState: MutableState<String>,
) {
    // The same state as AppContent's url, so typing here also drives the auto-query effect.
    var url by urlState
    // Local flag for the referer dialog. The referer value itself lives in refererState.
    var showReferer by remember { mutableStateOf(false) }
    Card {
        StepTitle(strings.stepPasteLink, strings.stepPasteLinkHelp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every edit goes straight into the shared state, trimmed only when it is used.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                placeholder = { Text(strings.urlPlaceholder) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // While a check runs, the check button becomes a cancel button, so a second check
            // cannot be started from here.
            if (result?.isLoading() == true) {
                SvdBtn(strings.cancel, onCancelVideoQuery, BtnVariant.SECONDARY)
            } else {
                // Disabled for blank text. The link is trimmed before it is queried.
                SvdBtn(strings.queryVideo, { onQueryVideo(url.trim()) }, enabled = url.isNotBlank())
            }
            // The clear button appears once there is text or any result, including an error or a
            // cancelled check.
            if (url.isNotEmpty() || result != null) {
                // Clears the link, the result and the clipboard suggestion together. The empty
                // link then ends the auto-query effect early.
                SvdBtn("✕", {
                    url = ""
                    onClearVideoQuery()
                    onDismissClipboard()
                }, BtnVariant.SECONDARY)
            }
        }
        // The label tells whether a referer is already set.
        TextButton(onClick = { showReferer = true }) {
            Text(if (refererState.value.isBlank()) strings.refererAdd else strings.refererAdded, color = svd.link)
        }
    }
    Card {
        // The help line shows only until the first result arrives.
        StepTitle(strings.stepPickQuality, if (result == null) strings.stepPickQualityHelp else null)
        when (result) {
            // No result and a cancelled check both leave the card with just its title.
            null, VideoQueryResult.Cancelled -> Unit
            VideoQueryResult.QueryingFormats -> Hint(strings.checkingLink)
            VideoQueryResult.ExtractingVideo -> Hint(strings.extractingVideo)
            VideoQueryResult.DirectStream -> Hint(strings.streamingUrlReady, svd.ok)
            is VideoQueryResult.Extracted -> Hint("${strings.extractionSuccess}: ${result.title ?: result.m3u8Url}", svd.ok)
            is VideoQueryResult.Error -> {
                // A known error code is shown in the chosen language. Otherwise the raw message is
                // shown.
                Hint(result.code?.let { DownloadErrorText.of(it, language) } ?: result.message, svd.danger)
                // A null code is not in the set, so uncoded errors get no cookie buttons.
                if (result.code in COOKIE_ERRORS) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SvdBtn(strings.useChrome, onRetryWithChrome)
                        // Only the Safari cookie error also offers the system settings.
                        if (result.code == DownloadErrorCode.COOKIE_ACCESS_SAFARI) {
                            SvdBtn(strings.openSystemSettings, onOpenSystemSettings, BtnVariant.SECONDARY)
                        }
                    }
                }
            }
            is VideoQueryResult.Formats -> {
                // Falls back to the queried URL when there is no title, and to an empty string
                // when that is null too.
                Hint("${strings.videoFound}: ${result.title ?: result.queriedUrl.orEmpty()}", svd.ok)
                // Live streams get an extra notice.
                if (result.isLive) Hint(strings.liveNotice, svd.live)
                // The hint changes once a format has been picked.
                Hint(if (selectedFormat == null) strings.defaultQualityHint else strings.selectQuality)
                // FlowRow wraps the format chips onto more lines when they do not fit.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    result.formats.forEach { f ->
                        val on = f == selectedFormat
                        // Selection is shown by comparing each format to selectedFormat with
                        // equals. The picked chip is white text on the accent colour.
                        Chip(f.displayName, if (on) Color.White else svd.text, if (on) svd.accent else svd.chip) { onSelectFormat(f) }
                    }
                }
            }
        }
    }
    // The dialog edits a copy of the referer. Nothing changes until OK is pressed.
    if (showReferer) {
        // Remembered inside the if, so the copy is taken fresh from refererState each time the
        // dialog opens. Cancel discards the edits.
        var text by remember { mutableStateOf(refererState.value) }
        SvdModal(
            title = strings.refererAdd,
            onDismiss = { showReferer = false },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Hint(strings.refererDialogHelp)
                    OutlinedTextField(text, { text = it }, placeholder = { Text(strings.refererPlaceholder) }, singleLine = true)
                    Hint(strings.refererTooltip)
                }
            },
            actions = {
                SvdBtn(strings.cancel, { showReferer = false }, BtnVariant.SECONDARY)
                SvdBtn(strings.ok, {
                    // Stored trimmed. An empty entry clears the referer and switches the button
                    // label back to "add".
                    refererState.value = text.trim()
                    showReferer = false
                })
            },
        )
    }
}

/** Step 3: the file name and the download folder. */
@Composable
private fun SaveStep(
    strings: Strings,
    fileNameState: MutableState<String>,
    autoFillFilenameEnabled: Boolean,
    result: VideoQueryResult?,
    downloadDir: String,
    onSelectFolder: () -> Unit,
    onOpenFolder: () -> Unit,
) {
    // Card for step 3: file name, hint and folder row.
    Card {
        StepTitle(strings.stepSaveTo, null)
        // Writes the shared name state directly. That is the same state the auto-fill effect
        // checks for blankness.
        OutlinedTextField(
            value = fileNameState.value,
            onValueChange = { fileNameState.value = it },
            placeholder = { Text(strings.filenamePlaceholder) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The title of whichever of the two titled result kinds is present, or null.
        val titled = (result as? VideoQueryResult.Formats)?.title ?: (result as? VideoQueryResult.Extracted)?.title
        if (result is VideoQueryResult.Formats || result is VideoQueryResult.Extracted) {
            // The auto-fill hint shows only when the setting is on and a title exists. Otherwise
            // the manual hint tells the user to type a name.
            Hint(if (autoFillFilenameEnabled && titled != null) strings.filenameAutoHint else strings.filenameManualHint)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The path takes the spare width so that the two buttons stay visible.
            Text(downloadDir, color = svd.text2, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            SvdBtn(strings.changeFolder, onSelectFolder, BtnVariant.SECONDARY)
            SvdBtn(strings.openFolder, onOpenFolder, BtnVariant.SECONDARY)
        }
    }
}

/** The text of an upgrade prompt by the key of its trigger. */
private fun upgradeHookText(strings: Strings, key: String): String = when (key) {
    "first_download_complete" -> strings.upgradeHookFirstDownloadComplete
    "daily_limit" -> strings.upgradeHookDailyLimit
    "concurrent_limit" -> strings.upgradeHookConcurrentLimit
    "expiry_d1" -> strings.upgradeHookExpiryD1
    else -> strings.upgradeToPro
}

/** A browser id ("chrome") as shown to the user ("Chrome"). */
internal fun browserLabel(browser: String): String = browser.replaceFirstChar { it.uppercase() }

/** A rounded card of the svd palette holding a column of [content]. */
@Composable
internal fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Full-width surface with a 10 dp radius and a thin soft border.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = svd.card,
        contentColor = svd.text,
        border = BorderStroke(1.dp, svd.lineSoft),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The caller's content runs in a padded column with 8 dp between children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A section title with an optional line of help under it. */
@Composable
internal fun StepTitle(title: String, help: String?) {
    // Semibold title on the primary text colour.
    Text(title, style = MaterialTheme.typography.titleSmall, color = svd.text, fontWeight = FontWeight.SemiBold)
    // A null help text skips the second line.
    if (help != null) Hint(help)
}

/** A small line of secondary text. */
@Composable
internal fun Hint(text: String, color: Color = svd.text3, maxLines: Int = Int.MAX_VALUE) {
    // Truncation with an ellipsis happens only when a caller passes a smaller maxLines, such as
    // the two-line state text in download rows.
    Text(text, style = MaterialTheme.typography.bodySmall, color = color, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** A small rounded label; clickable when [onClick] is given. */
@Composable
internal fun Chip(text: String, color: Color, bg: Color, onClick: (() -> Unit)? = null) {
    // The rounded background comes first, so the clickable area and the padding both sit inside
    // the coloured shape.
    val base = Modifier.background(bg, RoundedCornerShape(6.dp))
    // Clickable only when onClick is set. The padding is added last, so clicks on the padding also
    // count.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = (if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** A coloured message with its [actions] under it. */
@Composable
private fun Banner(text: String, bg: Color, actions: @Composable () -> Unit) {
    // Same shape as Card, but the colour comes from the caller and the border uses the stronger
    // line colour.
    Surface(shape = RoundedCornerShape(10.dp), color = bg, contentColor = svd.text, border = BorderStroke(1.dp, svd.line)) {
        // The message sits above a row of actions inside 14 dp padding.
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // The caller's buttons are laid out side by side with 8 dp spacing.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

/** A gap of [w] in a row. */
@Composable
internal fun Gap(w: Dp) = Spacer(Modifier.width(w))
