/*
 * Builds the application's single desktop window and connects a MainViewModel's flows to it. On
 * composition it applies the Swing look and feel, remembers the view model and a VersionService,
 * collects each view-model flow as Compose state and hands those values, along with remembered
 * dialog flags, to mainWindowContent. Separate LaunchedEffects run beside the UI: they send
 * download errors to one of two dialogs, check for an app update once, sample clipboard URLs, log
 * changes and keep the licence dialog in step with expiry. Closing the window disposes the view
 * model and exits, unless work is in progress, in which case it only raises a confirmation flag.
 */
package com.melnevio

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.melnevio.data.hasWorkInProgress
import com.melnevio.domain.DownloadState
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.VersionInfo
import com.melnevio.version.VersionService
import javax.swing.UIManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

internal object SvdApplication {

    /**
     * Declared as an operator extension on ApplicationScope so the body can call exitApplication,
     * both directly on close and through the lambda passed to mainWindowContent.
     */
    @OptIn(FlowPreview::class)
    @Composable
    operator fun ApplicationScope.invoke() {
        // Apply the native OS look and feel.
        try {
            // This runs on every recomposition of this function, not only the first, because it
            // sits outside remember and LaunchedEffect. Any failure is swallowed and Swing keeps
            // its current look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (_: Exception) {
            // Keep the default look and feel.
        }
        // One view model is kept for the whole composition; it is disposed only on the close path
        // below.
        val viewModel = remember { MainViewModel() }
        // Each delegated value below makes this function recompose when its flow emits. Most are
        // forwarded unchanged to mainWindowContent.
        val downloads by viewModel.downloads.collectAsState()
        val mergeSelectMode by viewModel.mergeSelectMode.collectAsState()
        val mergeSelection by viewModel.mergeSelection.collectAsState()
        val schedules by viewModel.schedules.collectAsState()
        // watches comes from visibleWatches and is passed to the UI, while allWatches from the
        // full watches flow is what the close guard checks.
        val watches by viewModel.visibleWatches.collectAsState()
        val watchDefaultKeep by viewModel.watchDefaultKeep.collectAsState()
        val allWatches by viewModel.watches.collectAsState()
        val watchSort by viewModel.watchSort.collectAsState()
        val watchQuery by viewModel.watchQuery.collectAsState()
        val downloadDir by viewModel.downloadDir.collectAsState()
        val autoRetryEnabled by viewModel.autoRetryEnabled.collectAsState()
        val maxRetries by viewModel.maxRetries.collectAsState()
        val clipboardMonitorEnabled by viewModel.clipboardMonitorEnabled.collectAsState()
        val autoFillFilenameEnabled by viewModel.autoFillFilenameEnabled.collectAsState()
        val autoQueryEnabled by viewModel.autoQueryEnabled.collectAsState()
        val organizeByDomain by viewModel.organizeByDomain.collectAsState()
        val organizeByChannel by viewModel.organizeByChannel.collectAsState()
        val language by viewModel.language.collectAsState()
        val licenseState by viewModel.licenseManager.licenseState.collectAsState()
        val videoQueryResult by viewModel.videoQueryResult.collectAsState()
        val selectedFormat by viewModel.selectedFormat.collectAsState()
        val preferredBrowser by viewModel.preferredBrowser.collectAsState()
        val upgradeHook by viewModel.upgradeHook.collectAsState()
        val cookieNudgeVisible by viewModel.cookieNudgeVisible.collectAsState()
        // The installed browser list is read once and is not refreshed while the window stays
        // open.
        val installedBrowsers = remember { viewModel.installedBrowsers() }

        // The licence (or trial) is checked by the view model when it starts.

        // Reacts to license status changes while the app is open.
        LaunchedEffect(licenseState.status) {
            System.err.println("[UI] License status: ${licenseState.status}")
        }

        val systemDark = isSystemInDarkTheme()
        // Seeded once with the system theme; remember ignores later systemDark values, so OS theme
        // changes after launch do not reach isDarkTheme.
        val isDarkTheme = remember { mutableStateOf(systemDark) }
        val showLicenseDialog = remember { mutableStateOf(false) }
        val showProblemReport = remember { mutableStateOf(false) }
        val problemReportState by viewModel.problemReportState.collectAsState()
        val showUpdateDialog = remember { mutableStateOf(false) }
        // Holds the update details for the update dialog; it stays null unless the startup check
        // finds a version the user has not dismissed.
        val updateVersionInfo = remember { mutableStateOf<VersionInfo?>(null) }
        val versionService = remember { VersionService() }
        val showDownloadErrorDialog = remember { mutableStateOf(false) }
        val downloadErrorType = remember {
            // Nullable so the error dialog can hold no error. The collector below writes the error
            // here before raising the flag.
            mutableStateOf<MainViewModel.DownloadError?>(null)
        }
        // yt-dlp auto-update state
        val showYtDlpUpdateDialog = remember { mutableStateOf(false) }
        val ytDlpUpdateError = remember {
            // Kept separate from downloadErrorType, so a yt-dlp update error never opens the
            // generic download error dialog.
            mutableStateOf<MainViewModel.DownloadError.YtDlpUpdateNeeded?>(null)
        }
        val ytDlpUpdateState by viewModel.ytDlpUpdateState.collectAsState()

        // Route download errors from the ViewModel to the matching dialogs.
        LaunchedEffect(Unit) {
            // Collected for the lifetime of the composition. The handler writes only to
            // remembered state, so it still reaches the same dialogs after later recompositions.
            viewModel.downloadError.collect { error ->
                if (error is MainViewModel.DownloadError.YtDlpUpdateNeeded) {
                    System.err.println("[UI] yt-dlp update needed: ${error.errorMessage}")
                    // The error payload is written before the flag, so it is already set when the
                    // dialog becomes visible.
                    ytDlpUpdateError.value = error
                    showYtDlpUpdateDialog.value = true
                } else {
                    downloadErrorType.value = error
                    showDownloadErrorDialog.value = true
                }
            }
        }

        // Recounted on each recomposition. For example, with three downloads of which two are
        // Completed, the count is 2, and the effect restarts only when that number changes.
        val completedCount = downloads.count { it.state is DownloadState.Completed }
        LaunchedEffect(completedCount) {
            System.err.println("[UI] Completed downloads: $completedCount")
        }

        LaunchedEffect(licenseState.status) {
            // Keyed on status, so the dialog opens when the status turns expired and closes when
            // it changes to a non-expired one. If the user closes it, it reopens only on the next
            // status change.
            showLicenseDialog.value = licenseState.isExpired
        }

        // Check for updates on startup
        LaunchedEffect(Unit) {
            // Runs once per composition and only when update checks are enabled in Prefs.
            if (Prefs.getCheckUpdates()) {
                val check = versionService.checkForUpdate()
                if (check.updateAvailable && check.versionInfo != null) {
                    // Skip if user already chose "Later"
                    val dismissed = Prefs.getDismissedVersion()
                    // A version the user dismissed with "Later" is skipped only while it is still
                    // the latest one; a newer release opens the dialog again.
                    if (dismissed != check.latestVersion) {
                        updateVersionInfo.value = check.versionInfo
                        showUpdateDialog.value = true
                    }
                }
            }
        }

        // Video URL detected in the clipboard
        val detectedUrl = remember { mutableStateOf<String?>(null) }

        LaunchedEffect(Unit) {
            // A URL that is already pending is taken on the IO dispatcher before sampling starts,
            // so it is not lost while waiting for the first sample window.
            withContext(Dispatchers.IO) {
                // The sampled flow then emits at most one URL per 500 ms window, the latest one.
                // Intermediate URLs are dropped, and a window with no new value emits nothing.
                detectedUrl.value = viewModel.consumeDetectedClipboardUrl()
            }
            // Sample the clipboard every 500ms.
            viewModel.clipboardSampleFlow
                .sample(500.milliseconds)
                .collect { url -> detectedUrl.value = url }
        }

        // Initial window size
        val windowState = remember { WindowState(size = DpSize(1060.dp, 780.dp)) }

        // Close-action guard: closing the window while work is in progress
        // asks for confirmation first.
        val showCloseConfirm = remember { mutableStateOf(false) }

        // The close request is the only exit path here. The confirmation dialog driven by
        // showCloseConfirm lives in mainWindowContent, which receives exitApplication for that
        // purpose.
        Window(
            onCloseRequest = {
                val hasActive = hasWorkInProgress(downloads, allWatches, schedules)
                if (hasActive) {
                    // Only raises the flag; the window stays open until the user confirms inside
                    // mainWindowContent.
                    showCloseConfirm.value = true
                } else {
                    // The view model is disposed before the application exits.
                    viewModel.dispose()
                    exitApplication()
                }
            },
            state = windowState,
            title = "SVD - Streaming Video Downloader",
            icon = remember {
                // No runtime icon on macOS; other platforms load window-icon.png.
                val osName = System.getProperty("os.name").lowercase()
                // The icon is computed once. On macOS it is null; elsewhere it loads
                // window-icon.png from the classpath, and a missing resource also yields null
                // through the safe call.
                if (osName.contains("mac")) {
                    null
                } else {
                    Thread.currentThread().contextClassLoader
                        .getResourceAsStream("window-icon.png")
                        ?.use { input ->
                            val bytes = input.readBytes()
                            // Skia decodes the PNG bytes into a bitmap for the painter. The use
                            // block closes the stream after the bytes are read.
                            val image = Image.makeFromEncoded(bytes).toComposeImageBitmap()
                            BitmapPainter(image)
                        }
                }
            }
        ) {
            // Dialog flags and payloads are passed as MutableState holders so the content can both
            // show and reset them; the other arguments are plain snapshot values.
            mainWindowContent(
                showCloseConfirm = showCloseConfirm,
                language = language,
                viewModel = viewModel,
                exitApplication = { exitApplication() },
                isDarkTheme = isDarkTheme,
                downloadDir = downloadDir,
                installedBrowsers = installedBrowsers,
                downloads = downloads,
                autoRetryEnabled = autoRetryEnabled,
                maxRetries = maxRetries,
                watchDefaultKeep = watchDefaultKeep,
                clipboardMonitorEnabled = clipboardMonitorEnabled,
                autoFillFilenameEnabled = autoFillFilenameEnabled,
                autoQueryEnabled = autoQueryEnabled,
                organizeByDomain = organizeByDomain,
                organizeByChannel = organizeByChannel,
                licenseState = licenseState,
                detectedUrl = detectedUrl,
                videoQueryResult = videoQueryResult,
                selectedFormat = selectedFormat,
                mergeSelectMode = mergeSelectMode,
                mergeSelection = mergeSelection,
                preferredBrowser = preferredBrowser,
                upgradeHook = upgradeHook,
                schedules = schedules,
                watches = watches,
                allWatches = allWatches,
                watchSort = watchSort,
                watchQuery = watchQuery,
                cookieNudgeVisible = cookieNudgeVisible,
                showLicenseDialog = showLicenseDialog,
                showProblemReport = showProblemReport,
                problemReportState = problemReportState,
                showDownloadErrorDialog = showDownloadErrorDialog,
                downloadErrorType = downloadErrorType,
                showYtDlpUpdateDialog = showYtDlpUpdateDialog,
                ytDlpUpdateError = ytDlpUpdateError,
                ytDlpUpdateState = ytDlpUpdateState,
                showUpdateDialog = showUpdateDialog,
                updateVersionInfo = updateVersionInfo
            )
        }
    }
}
