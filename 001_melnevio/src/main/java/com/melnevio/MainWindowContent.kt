package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import com.melnevio.analytics.AmplitudeService
import com.melnevio.diagnostics.LogFolder
import com.melnevio.diagnostics.ProblemReportDialog
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.license.LicenseDialog
import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.presentation.MainViewModel
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.LocalSvdFonts
import com.melnevio.ui.SVDTheme
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdFonts
import com.melnevio.ui.SvdModal
import com.melnevio.ui.svd
import com.melnevio.version.UpdateDialog
import com.melnevio.version.VersionInfo
import java.awt.Desktop
import java.net.URI

/**
 * The window content: focus, the mac title bar, the theme (applied once, here), the close-confirm
 * modal and the main body. Values come as the application collected them; the MutableState
 * arguments are the flags and holders the window writes back.
 */
@Composable
fun FrameWindowScope.mainWindowContent(
    showCloseConfirm: MutableState<Boolean>,
    language: Language,
    viewModel: MainViewModel,
    exitApplication: () -> Unit,
    isDarkTheme: MutableState<Boolean>,
    downloadDir: String,
    installedBrowsers: List<String>,
    downloads: List<DownloadItem>,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    watchDefaultKeep: Int?,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    licenseState: LicenseState,
    detectedUrl: MutableState<String?>,
    videoQueryResult: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    preferredBrowser: String,
    upgradeHook: MainViewModel.UpgradeHookTrigger?,
    schedules: List<ScheduledRecording>,
    watches: List<WatchRow>,
    allWatches: List<WatchedChannel>,
    watchSort: WatchSort,
    watchQuery: String,
    cookieNudgeVisible: Boolean,
    showLicenseDialog: MutableState<Boolean>,
    showProblemReport: MutableState<Boolean>,
    problemReportState: MainViewModel.ProblemReportState,
    showDownloadErrorDialog: MutableState<Boolean>,
    downloadErrorType: MutableState<MainViewModel.DownloadError?>,
    showYtDlpUpdateDialog: MutableState<Boolean>,
    ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    ytDlpUpdateState: MainViewModel.YtDlpUpdateState,
    showUpdateDialog: MutableState<Boolean>,
    updateVersionInfo: MutableState<VersionInfo?>,
) {
    // The Unit key runs this once per composition, so the window is focused and raised only on
    // first show.
    LaunchedEffect(Unit) {
        window.requestFocus()
        window.toFront()
    }
    // Computed once and kept across recompositions. Lowercasing lets any casing of "mac" in
    // os.name match.
    val isMacWindow = remember {
        val os = System.getProperty("os.name").lowercase()
        os.contains("mac")
    }
    // Runs once, and only when the OS check above matched.
    LaunchedEffect(Unit) {
        if (isMacWindow) {
            macWindowSetup(this@mainWindowContent)
            macMenuSetup()
        }
    }
    // Fonts are provided above the theme so anything inside the body can read them through
    // LocalSvdFonts.
    CompositionLocalProvider(LocalSvdFonts provides SvdFonts()) {
        // The theme reads isDarkTheme.value, so writing that state recomposes with the other theme.
        SVDTheme(darkTheme = isDarkTheme.value) {
            MainWindowBody(
                isMacWindow, viewModel, language, exitApplication, downloadDir, installedBrowsers, downloads,
                autoRetryEnabled, maxRetries, watchDefaultKeep, clipboardMonitorEnabled, autoFillFilenameEnabled,
                autoQueryEnabled, organizeByDomain, organizeByChannel, licenseState, detectedUrl, videoQueryResult,
                selectedFormat, mergeSelectMode, mergeSelection, preferredBrowser, isDarkTheme, upgradeHook,
                schedules, watches, allWatches, watchSort, watchQuery, cookieNudgeVisible, showLicenseDialog,
                showProblemReport, problemReportState, showDownloadErrorDialog, downloadErrorType,
                showYtDlpUpdateDialog, ytDlpUpdateError, ytDlpUpdateState, showUpdateDialog, updateVersionInfo,
            )
            // The close dialog is composed only while the flag is true. Every action clears it
            // first so the dialog cannot linger.
            if (showCloseConfirm.value) {
                // Strings are looked up on each recomposition, so a language change updates the
                // dialog text.
                val s = StringResources.get(language)
                val mono = LocalSvdFonts.current.mono
                SvdModal(
                    title = s.closeConfirmTitle,
                    onDismiss = { showCloseConfirm.value = false },
                    content = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = s.closeConfirmBody,
                                color = svd.text,
                                fontFamily = mono,
                                fontSize = 11.sp,
                                lineHeight = 18.sp,
                            )
                            Text(
                                text = s.closeConfirmHelper,
                                color = svd.text3,
                                fontFamily = mono,
                                fontSize = 10.sp,
                                lineHeight = 16.sp,
                            )
                        }
                    },
                    actions = {
                        SvdBtn(
                            text = s.closeConfirmStay,
                            onClick = { showCloseConfirm.value = false },
                            variant = BtnVariant.SECONDARY,
                        )
                        SvdBtn(text = s.closeConfirmTrayBtn, onClick = {
                            showCloseConfirm.value = false
                            exitApplication()
                        }, variant = BtnVariant.SECONDARY)
                        SvdBtn(text = s.closeConfirmQuit, onClick = {
                            showCloseConfirm.value = false
                            // Saves the lists and stops downloads and recordings, as closing does.
                            viewModel.dispose()
                            exitApplication()
                        }, variant = BtnVariant.DANGER)
                    },
                )
            }
        }
    }
}

/**
 * Main window body: wires the main view model's state and callbacks into
 * the main screen and shows the license, problem report, download error,
 * yt-dlp update and update dialogs.
 */
@Composable
private fun MainWindowBody(
    isMacWindow: Boolean,
    viewModel: MainViewModel,
    language: Language,
    exitApplication: () -> Unit,
    downloadDir: String,
    installedBrowsers: List<String>,
    downloads: List<DownloadItem>,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    watchDefaultKeep: Int?,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    licenseState: LicenseState,
    detectedUrlState: MutableState<String?>,
    videoQueryResult: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    preferredBrowser: String,
    isDarkThemeState: MutableState<Boolean>,
    upgradeHook: MainViewModel.UpgradeHookTrigger?,
    schedules: List<ScheduledRecording>,
    watches: List<WatchRow>,
    allWatches: List<WatchedChannel>,
    watchSort: WatchSort,
    watchQuery: String,
    cookieNudgeVisible: Boolean,
    showLicenseDialogState: MutableState<Boolean>,
    showProblemReportState: MutableState<Boolean>,
    problemReportState: MainViewModel.ProblemReportState,
    showDownloadErrorDialogState: MutableState<Boolean>,
    downloadErrorTypeState: MutableState<MainViewModel.DownloadError?>,
    showYtDlpUpdateDialogState: MutableState<Boolean>,
    ytDlpUpdateErrorState: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    ytDlpUpdateState: MainViewModel.YtDlpUpdateState,
    showUpdateDialogState: MutableState<Boolean>,
    updateVersionInfoState: MutableState<VersionInfo?>,
) {
    // Declared var because the clear-detected-URL callback writes null back into this shared
    // MutableState.
    var detectedUrl by detectedUrlState
    var isDarkTheme by isDarkThemeState
    // Only the hook's key is passed down. A new trigger with a different key is how the screen
    // tells that a fresh upgrade prompt should show.
    val upgradeHookKey = upgradeHook?.key
    // The count comes from the full watch list, not from the sorted or filtered rows, so it stays
    // the same while a query narrows the visible watches.
    val watchCount = allWatches.size
    var showLicenseDialog by showLicenseDialogState
    var showProblemReport by showProblemReportState
    var showDownloadErrorDialog by showDownloadErrorDialogState
    val downloadErrorType by downloadErrorTypeState
    var showYtDlpUpdateDialog by showYtDlpUpdateDialogState
    val ytDlpUpdateError by ytDlpUpdateErrorState
    var showUpdateDialog by showUpdateDialogState
    val updateVersionInfo by updateVersionInfoState

    // The screen's own field states; they outlive each AppSurface snapshot.
    val url = remember { mutableStateOf("") }
    val fileName = remember { mutableStateOf("") }
    val referer = remember { mutableStateOf("") }
    val settingsMenuExpanded = remember { mutableStateOf(false) }
    val showFailureDialog = remember { mutableStateOf(false) }
    val failedItemName = remember { mutableStateOf<String?>(null) }
    // A URL detected in the clipboard fills the link field.
    LaunchedEffect(detectedUrl) { detectedUrl?.let { url.value = it } }

    // Method references are remembered per view-model instance, so the screen receives stable
    // callbacks and does not recompose only because new lambdas were created. A new view model
    // rebuilds them.
    AppSurface(
        strings = StringResources.get(language),
        titleBarInset = if (isMacWindow) 28.dp else 0.dp,
        language = language,
        isLicensed = licenseState.isPro,
        isTrial = licenseState.status == LicenseStatus.TRIAL_ACTIVE,
        isTrialExpired = licenseState.status == LicenseStatus.TRIAL_EXPIRED,
        trialDaysRemaining = licenseState.trialDaysRemaining,
        trialDownloadsRemaining = licenseState.trialDownloadsRemaining,
        trialDailyLimit = licenseState.trialDailyLimit,
        // The language is stored as a user property first and then tracked as an event, both
        // keyed by the language code.
        onLanguageChange = remember(viewModel) {
            { lang: Language ->
                viewModel.setLanguage(lang)
                AmplitudeService.setUserProperties(mapOf("language" to lang.code))
                AmplitudeService.track(
                    "language_changed",
                    mapOf("language" to lang.code),
                )
            }
        },
        onShowLicenseDialog = remember {
            {
                // The header button always opens the license dialog and tags the event with
                // "header" as its trigger source. This keeps it distinct from the upgrade-hook
                // CTA.
                showLicenseDialog = true
                AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to "header"))
            }
        },
        isDarkTheme = isDarkTheme,
        onToggleTheme = remember {
            {
                // The lambda is remembered without keys yet still sees current values. The
                // delegated var reads and writes through the MutableState rather than a captured
                // copy.
                isDarkTheme = !isDarkTheme
                AmplitudeService.track("theme_toggled", mapOf("theme" to if (!isDarkTheme) "dark" else "light"))
            }
        },
        clipboardMonitorEnabled = clipboardMonitorEnabled,
        autoFillFilenameEnabled = autoFillFilenameEnabled,
        autoQueryEnabled = autoQueryEnabled,
        organizeByDomain = organizeByDomain,
        organizeByChannel = organizeByChannel,
        autoRetryEnabled = autoRetryEnabled,
        maxRetries = maxRetries,
        onClipboardMonitorChange = remember(viewModel) { viewModel::setClipboardMonitorEnabled },
        onAutoFillFilenameChange = remember(viewModel) { viewModel::setAutoFillFilenameEnabled },
        onAutoQueryChange = remember(viewModel) { viewModel::setAutoQueryEnabled },
        onOrganizeByDomainChange = remember(viewModel) { viewModel::setOrganizeByDomain },
        onOrganizeByChannelChange = remember(viewModel) { viewModel::setOrganizeByChannel },
        onAutoRetryChange = remember(viewModel) { viewModel::setAutoRetryEnabled },
        onMaxRetriesChange = remember(viewModel) { viewModel::setMaxRetries },
        watchDefaultKeep = watchDefaultKeep,
        // A null value is passed through to the view model unchanged.
        onWatchDefaultKeepChange = remember(viewModel) { viewModel::setWatchDefaultKeep },
        preferredBrowser = preferredBrowser,
        onPreferredBrowserChange = remember(viewModel) { viewModel::setPreferredBrowser },
        onOpenSystemSettings = remember { { openPrivacySettings() } },
        appVersion = "3.0.18",
        onOpenLogFolder = remember { { LogFolder.open() } },
        onSendProblemReport = remember(viewModel) { { viewModel.resetProblemReport(); showProblemReport = true } },
        upgradeHookKey = upgradeHookKey,
        settingsMenuExpanded = settingsMenuExpanded,
        onDismissUpgradeHook = remember(viewModel) { viewModel::dismissUpgradeHook },
        onUpgradeHookCta = remember(viewModel) {
            {
                // Let the view model record the CTA click first, then open the license dialog from
                // here, since dialog visibility is owned by this composable.
                viewModel.onUpgradeHookCtaClicked()
                showLicenseDialog = true
            }
        },
        onClearVideoQuery = remember(viewModel) { viewModel::clearVideoQuery },
        downloadDir = downloadDir,
        videoQueryResult = videoQueryResult,
        selectedFormat = selectedFormat,
        onSelectFolder = {
            // Nothing is remembered here, so this lambda reads the current download directory and
            // language on each recomposition. A null result means the picker was cancelled, and
            // the directory is left unchanged.
            val chosen = selectFolder(downloadDir, StringResources.get(language).selectFolder)
            if (chosen != null) viewModel.setDownloadDir(chosen)
        },
        onOpenFolder = { openFolder(downloadDir) },
        onQueryVideo = remember(viewModel) { { u: String -> viewModel.queryVideo(url = u) } },
        onSelectFormat = remember(viewModel) { viewModel::selectFormat },
        onCancelVideoQuery = remember(viewModel) { viewModel::cancelVideoQuery },
        onDownload = remember(viewModel) {
            { u: String, name: String, ref: String? ->
                viewModel.startDownload(url = u, fileName = name.ifBlank { null }, referer = ref)
            }
        },
        onDismissClipboard = remember { { detectedUrl = null } },
        onDownloadFromQuery = remember(viewModel) {
            { name: String -> viewModel.startDownloadFromQuery(fileName = name.ifBlank { null }) }
        },
        onRetryWithChrome = remember(viewModel) { viewModel::retryWithChrome },
        // Returns null when the view model reports no error; otherwise returns the error's enum
        // name, which the screen turns into its message.
        onSchedule = remember(viewModel) {
            { scheduleUrl: String, title: String, scheduleReferer: String?, startAtMs: Long, stopAtMs: Long? ->
                val err = viewModel.addSchedule(
                    url = scheduleUrl,
                    title = title.ifBlank { null },
                    referer = scheduleReferer,
                    startAtMs = startAtMs,
                    stopAtMs = stopAtMs,
                )
                err?.name
            }
        },
        // The fatal error's name ("" when none) with the counts (added, duplicate, invalid).
        // A blank retry count means 0, which the view model reads as its default.
        onWatch = remember(viewModel) {
            { urlsText: String, intervalMs: Long, retries: Int?, trim: WatchTrimSetting ->
                val (err, counts) = viewModel.addWatches(text = urlsText, rescanIntervalMs = intervalMs, maxRetries = retries ?: 0, trim = trim)
                (err ?: "") to counts
            }
        },
        cookieNudgeVisible = cookieNudgeVisible,
        installedBrowsers = installedBrowsers,
        onDismissCookieNudge = remember(viewModel) { viewModel::dismissCookieNudge },
        onInstallChrome = remember { { openChromeDownload() } },
        url = url,
        fileName = fileName,
        referer = referer,
        watchTotalCount = watchCount,
        watches = watches,
        watchSort = watchSort,
        onWatchSortChange = remember(viewModel) { viewModel::setWatchSort },
        watchQuery = watchQuery,
        onWatchQueryChange = remember(viewModel) { viewModel::setWatchQuery },
        onPauseWatch = remember(viewModel) { viewModel::pauseWatch },
        onResumeWatch = remember(viewModel) { viewModel::resumeWatch },
        onRemoveWatch = remember(viewModel) { viewModel::removeWatch },
        // The trim setting is split into its keep and mode fields, because the view model takes
        // them as separate arguments; null turns trimming off.
        onWatchTrimChange = remember(viewModel) {
            { id: String, trim: WatchTrimSetting? ->
                viewModel.setWatchTrim(id = id, keepLastParts = trim?.keep, mode = trim?.mode ?: WatchTrimMode.TRASH)
            }
        },
        onMergeSelectModeChange = remember(viewModel) { viewModel::setMergeSelectMode },
        schedules = schedules,
        onCancelSchedule = remember(viewModel) { viewModel::cancelSchedule },
        onRemoveSchedule = remember(viewModel) { viewModel::removeSchedule },
        downloads = downloads,
        onCancelDownload = remember(viewModel) { viewModel::cancelDownload },
        onRemoveDownload = remember(viewModel) { viewModel::removeDownload },
        onRetryDownload = remember(viewModel) { viewModel::retryDownload },
        onClearCompleted = remember(viewModel) { viewModel::clearCompleted },
        onSampleTried = remember { { AmplitudeService.track("sample_url_tried") } },
        // The sentiment and reason are passed through as raw strings. The reason may be null.
        onFeedback = remember(viewModel) {
            { recordId: String, sentiment: String, reason: String? ->
                viewModel.submitDownloadFeedback(recordId, sentiment, reason)
            }
        },
        mergeSelectMode = mergeSelectMode,
        mergeSelection = mergeSelection,
        onToggleMergeSelection = remember(viewModel) { viewModel::toggleMergeSelection },
        onMergeSelected = remember(viewModel) { viewModel::mergeSelected },
        showFailureDialog = showFailureDialog,
        failedItemName = failedItemName,
    )()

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
            onSubmit = remember(viewModel) { { description -> viewModel.sendProblemReport(description) } },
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
                    onClick = { viewModel.updateYtDlpAndRetry(error.url, error.fileName, error.referer) },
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
            onRestartForUpdate = remember(viewModel) {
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
