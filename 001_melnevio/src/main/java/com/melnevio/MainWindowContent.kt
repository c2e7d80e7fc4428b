package com.melnevio

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import com.melnevio.analytics.AmplitudeService
import com.melnevio.diagnostics.LogFolder
import com.melnevio.diagnostics.ProblemReportDialog
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.license.LicenseDialog
import com.melnevio.license.LicenseState
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.UpdateDialog
import com.melnevio.version.VersionInfo
import java.awt.Desktop
import java.net.URI

/**
 * Main window content: wires the main view model's state and callbacks into
 * the app body and shows the license, problem report, download error,
 * yt-dlp update and update dialogs.
 */
@Composable
fun ApplicationScope.MainWindowContent(
    isMacWindow: Boolean,
    viewModel: MainViewModel,
    languageState: State<Language>,
    downloadDirState: State<String>,
    installedBrowsers: List<String>,
    downloadsState: State<List<DownloadItem>>,
    autoRetryEnabledState: State<Boolean>,
    maxRetriesState: State<Int>,
    watchDefaultKeepState: State<Int?>,
    clipboardMonitorEnabledState: State<Boolean>,
    autoFillFilenameEnabledState: State<Boolean>,
    autoQueryEnabledState: State<Boolean>,
    organizeByDomainState: State<Boolean>,
    organizeByChannelState: State<Boolean>,
    licenseStateHolder: State<LicenseState>,
    detectedUrlState: MutableState<String?>,
    videoQueryResultState: State<VideoQueryResult?>,
    selectedFormatState: State<VideoFormat?>,
    mergeSelectModeState: State<Boolean>,
    mergeSelectionState: State<List<String>>,
    preferredBrowserState: State<String>,
    isDarkThemeState: MutableState<Boolean>,
    upgradeHookState: State<MainViewModel.UpgradeHookTrigger?>,
    schedulesState: State<List<ScheduledRecording>>,
    watchesState: State<List<WatchRow>>,
    allWatchesState: State<List<WatchedChannel>>,
    watchSortState: State<WatchSort>,
    watchQueryState: State<String>,
    cookieNudgeVisibleState: State<Boolean>,
    showLicenseDialogState: MutableState<Boolean>,
    showProblemReportState: MutableState<Boolean>,
    problemReportStateHolder: State<MainViewModel.ProblemReportState>,
    showDownloadErrorDialogState: MutableState<Boolean>,
    downloadErrorTypeState: MutableState<MainViewModel.DownloadError?>,
    showYtDlpUpdateDialogState: MutableState<Boolean>,
    ytDlpUpdateErrorState: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    ytDlpUpdateStateHolder: State<MainViewModel.YtDlpUpdateState>,
    showUpdateDialogState: MutableState<Boolean>,
    updateVersionInfoState: MutableState<VersionInfo?>,
) {
    val downloads by downloadsState
    val downloadDir by downloadDirState
    val autoRetryEnabled by autoRetryEnabledState
    val maxRetries by maxRetriesState
    val watchDefaultKeep by watchDefaultKeepState
    val clipboardMonitorEnabled by clipboardMonitorEnabledState
    val autoFillFilenameEnabled by autoFillFilenameEnabledState
    val autoQueryEnabled by autoQueryEnabledState
    val organizeByDomain by organizeByDomainState
    val organizeByChannel by organizeByChannelState
    val language by languageState
    val licenseState by licenseStateHolder
    // Declared var because the clear-detected-URL callback writes null back into this shared
    // MutableState.
    var detectedUrl by detectedUrlState
    val videoQueryResult by videoQueryResultState
    val selectedFormat by selectedFormatState
    val mergeSelectMode by mergeSelectModeState
    val mergeSelection by mergeSelectionState
    val preferredBrowser by preferredBrowserState
    var isDarkTheme by isDarkThemeState
    val upgradeHook by upgradeHookState
    // Only the hook's key is passed down. A new trigger with a different key is how App tells that
    // a fresh upgrade prompt should show.
    val upgradeHookKey = upgradeHook?.key
    val schedules by schedulesState
    val watches by watchesState
    val allWatches by allWatchesState
    // The count comes from the full watch list, not from the sorted or filtered rows, so it stays
    // the same while a query narrows the visible watches.
    val watchCount = allWatches.size
    val watchSort by watchSortState
    val watchQuery by watchQueryState
    val cookieNudgeVisible by cookieNudgeVisibleState
    var showLicenseDialog by showLicenseDialogState
    var showProblemReport by showProblemReportState
    val problemReportState by problemReportStateHolder
    var showDownloadErrorDialog by showDownloadErrorDialogState
    val downloadErrorType by downloadErrorTypeState
    var showYtDlpUpdateDialog by showYtDlpUpdateDialogState
    val ytDlpUpdateError by ytDlpUpdateErrorState
    val ytDlpUpdateState by ytDlpUpdateStateHolder
    var showUpdateDialog by showUpdateDialogState
    val updateVersionInfo by updateVersionInfoState

    // Method references are remembered per view-model instance, so App receives stable callbacks
    // and does not recompose only because new lambdas were created. A new view model rebuilds
    // them.
    App(
        downloads,
        downloadDir,
        autoRetryEnabled,
        maxRetries,
        clipboardMonitorEnabled,
        autoFillFilenameEnabled,
        autoQueryEnabled,
        organizeByDomain,
        organizeByChannel,
        language,
        licenseState.status,
        licenseState.trialDaysRemaining,
        licenseState.trialDownloadsRemaining,
        licenseState.trialDailyLimit,
        detectedUrl,
        videoQueryResult,
        selectedFormat,
        remember(viewModel) { viewModel::updateUrl },
        remember { { AmplitudeService.track("sample_url_tried") } },
        remember(viewModel) { viewModel::selectFormat },
        remember(viewModel) { viewModel::clearVideoQuery },
        remember(viewModel) { viewModel::cancelVideoQuery },
        remember(viewModel) { viewModel::queryVideoUrl },
        remember(viewModel) { viewModel::submit },
        remember(viewModel) { viewModel::assignBatchSelectionText },
        remember(viewModel) { viewModel::setBatchSelectionFilter },
        remember(viewModel) { viewModel::removeDownload },
        remember(viewModel) { viewModel::clearCompleted },
        mergeSelectMode,
        mergeSelection,
        remember(viewModel) { viewModel::setMergeSelectMode },
        remember(viewModel) { viewModel::toggleMergeSelection },
        remember(viewModel) { viewModel::mergeSelected },
        remember(viewModel) { viewModel::trimDownload },
        {
            // Nothing is remembered here, so this lambda reads the current download directory and
            // language on each recomposition. A null result means the picker was cancelled, and
            // the directory is left unchanged.
            val chosen = selectFolder(downloadDir, StringResources.get(language).selectFolder)
            if (chosen != null) viewModel.setDownloadDir(chosen)
        },
        { openFolder(downloadDir) },
        remember(viewModel) { viewModel::setAutoRetryEnabled },
        remember(viewModel) { viewModel::setMaxRetries },
        watchDefaultKeep,
        remember(viewModel) { viewModel::setWatchDefaultKeep },
        remember(viewModel) { viewModel::setClipboardMonitorEnabled },
        remember(viewModel) { viewModel::setAutoFillFilenameEnabled },
        remember(viewModel) { viewModel::setAutoQueryEnabled },
        remember(viewModel) { viewModel::setOrganizeByDomain },
        remember(viewModel) { viewModel::setOrganizeByChannel },
        remember(viewModel) { viewModel::setLanguage },
        remember { { detectedUrl = null } },
        remember {
            {
                // The header button always opens the license dialog and tags the event with
                // "header" as its trigger source. This keeps it distinct from the upgrade-hook
                // CTA.
                showLicenseDialog = true
                AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to "header"))
            }
        },
        remember { { openPrivacySettings() } },
        remember(viewModel) { viewModel::retryWithChrome },
        preferredBrowser,
        remember(viewModel) { viewModel::setPreferredBrowser },
        "3.0.18",
        isDarkTheme,
        remember {
            {
                // The lambda is remembered without keys yet still sees current values. The
                // delegated var reads and writes through the MutableState rather than a captured
                // copy.
                isDarkTheme = !isDarkTheme
                AmplitudeService.track("theme_toggled", mapOf("theme" to if (!isDarkTheme) "dark" else "light"))
            }
        },
        upgradeHookKey,
        remember(viewModel) { viewModel::dismissUpgradeHook },
        remember(viewModel) {
            {
                // Let the view model record the CTA click first, then open the license dialog from
                // here, since dialog visibility is owned by this composable.
                viewModel.onUpgradeHookCtaClicked()
                showLicenseDialog = true
            }
        },
        schedules,
        remember(viewModel) { viewModel::addSchedule },
        remember(viewModel) { viewModel::removeSchedule },
        remember(viewModel) { viewModel::stopSchedule },
        watches,
        watchCount,
        watchSort,
        remember(viewModel) { viewModel::setWatchSort },
        watchQuery,
        remember(viewModel) { viewModel::setWatchQuery },
        remember(viewModel) { viewModel::addWatch },
        remember(viewModel) { viewModel::setWatchTrim },
        remember(viewModel) { viewModel::removeWatch },
        remember(viewModel) { viewModel::checkWatchNow },
        remember(viewModel) { viewModel::toggleWatchPaused },
        cookieNudgeVisible,
        installedBrowsers,
        remember(viewModel) { viewModel::dismissCookieNudge },
        remember { { openChromeDownload() } },
        remember { { LogFolder.open() } },
        remember(viewModel) { { viewModel.resetProblemReport(); showProblemReport = true } },
        if (isMacWindow) 28.dp else 0.dp,
    )

    // License dialog
    if (showLicenseDialog) {
        LicenseDialog(
            licenseManager = viewModel.licenseManager,
            strings = StringResources.get(language),
            onClose = remember { { showLicenseDialog = false } },
            checkoutUrl = "https://store.example/checkout/buy/CHECKOUT_ID",
        )
    }

    // Problem report form
    if (showProblemReport) {
        // A user counts as licensed only when a license key is present, whatever the trial status
        // says.
        ProblemReportDialog(
            strings = StringResources.get(language),
            state = problemReportState,
            isLicensed = licenseState.licenseKey != null,
            onSubmit = remember(viewModel) { { description -> viewModel.submitProblemReport(description) } },
            onOpenLogs = remember { { LogFolder.open() } },
            onDismiss = remember(viewModel) { { showProblemReport = false; viewModel.resetProblemReport() } },
        )
    }

    // Download error dialog
    if (showDownloadErrorDialog && downloadErrorType != null) {
        // Strings are looked up per composition, so changing the language while a dialog is open
        // updates its text.
        val strings = StringResources.get(language)
        val (title, message) = when (downloadErrorType) {
            is MainViewModel.DownloadError.TrialExpired -> {
                strings.trialExpired to strings.trialExpiredMessage
            }
            is MainViewModel.DownloadError.DailyLimitReached -> {
                strings.dailyLimitReached to strings.dailyLimitReachedMessage
            }
            is MainViewModel.DownloadError.ConcurrentLimitReached -> {
                strings.concurrentLimitReached to strings.concurrentLimitReachedMessage
            }
            is MainViewModel.DownloadError.NetworkError -> {
                // An explicit cast is needed because smart casts do not apply to a `by`-delegated
                // property. The `is` branch guarantees that the cast succeeds.
                strings.networkError to (downloadErrorType as MainViewModel.DownloadError.NetworkError).message
            }
            is MainViewModel.DownloadError.YtDlpUpdateNeeded -> "" to ""
            // Unreachable given the null check in the if-condition. It is still required because
            // the `when` must cover the nullable type.
            null -> "" to ""
        }
        AlertDialog(
            onDismissRequest = remember { { showDownloadErrorDialog = false } },
            confirmButton = {
                TextButton(
                    onClick = {
                        val error = downloadErrorType
                        showDownloadErrorDialog = false
                        if (error is MainViewModel.DownloadError.TrialExpired ||
                            error is MainViewModel.DownloadError.DailyLimitReached
                        ) {
                            // Only the trial and daily-limit errors lead to an upgrade path.
                            // Confirming them opens the license dialog. Other errors just close.
                            showLicenseDialog = true
                        }
                    },
                ) { Text(strings.ok) }
            },
            dismissButton = {
                TextButton(onClick = { showDownloadErrorDialog = false }) { Text(strings.close) }
            },
            title = { Text(title) },
            text = { Text(message) },
        )
    }

    // yt-dlp update dialog
    if (showYtDlpUpdateDialog && ytDlpUpdateError != null) {
        val strings = StringResources.get(language)
        // The delegated property cannot be smart-cast after the null check above, so it is re-read
        // with a non-null assertion. The check in the if-condition guarantees it is non-null
        // within this composition.
        val error = ytDlpUpdateError!!
        // Capture the update state once per recomposition. The dismiss lambda below is keyed on
        // it, so it is rebuilt whenever the state changes. That way it never checks a stale
        // Downloading or idle value.
        val updateState = ytDlpUpdateState
        AlertDialog(
            onDismissRequest = remember(updateState) {
                {
                    // Don't allow dismiss while downloading
                    if (updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        // Dismissal is ignored while the yt-dlp update is downloading. The Update
                        // and Cancel buttons are disabled for the same state.
                        showYtDlpUpdateDialog = false
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.updateYtDlp(error) },
                    enabled = updateState !is MainViewModel.YtDlpUpdateState.Downloading,
                ) { Text(strings.ytDlpUpdateButton) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showYtDlpUpdateDialog = false },
                    enabled = updateState !is MainViewModel.YtDlpUpdateState.Downloading,
                ) { Text(strings.cancel) }
            },
            title = { Text(strings.ytDlpUpdateTitle) },
            text = {
                Text(
                    if (updateState is MainViewModel.YtDlpUpdateState.Downloading) strings.ytDlpUpdatingMessage
                    else strings.ytDlpUpdateMessage,
                )
            },
        )
    }

    // Update dialog
    if (showUpdateDialog && updateVersionInfo != null) {
        // Same reason as the yt-dlp dialog: a delegated property is not smart-cast, and the
        // if-condition has already ruled out null.
        val versionInfo = updateVersionInfo!!
        val strings = StringResources.get(language)
        UpdateDialog(
            versionInfo = versionInfo,
            strings = strings,
            onDismiss = remember {
                {
                    showUpdateDialog = false
                    AmplitudeService.track("update_dismissed")
                }
            },
            onInstall = remember(viewModel, this@MainWindowContent) {
                {
                    // Track before disposing and exiting. Nothing placed after the exit call can
                    // be relied on to run.
                    AmplitudeService.track("update_self_install")
                    // Dispose the view model before exiting so its work is stopped and the
                    // application can shut down for the self-install.
                    viewModel.dispose()
                    exitApplication()
                }
            },
        )
    }
}

private fun openPrivacySettings() {
    try {
        // The OS name is matched by substring, so any name containing "mac" takes this path. On
        // every other OS, nothing happens.
        val os = System.getProperty("os.name").lowercase()
        if (os.contains("mac")) {
            Runtime.getRuntime().exec(
                arrayOf(
                    "open",
                    // System Settings → Privacy & Security → Full Disk Access
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles",
                ),
            )
        }
    } catch (e: Exception) {
        // Failures are printed and swallowed, so a missing settings pane never disrupts the UI.
        e.printStackTrace()
    }
}

private fun openChromeDownload() {
    try {
        // Desktop browsing can throw where it is unsupported. The exception is caught and logged
        // rather than propagated.
        Desktop.getDesktop().browse(URI("https://www.google.com/chrome/"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
