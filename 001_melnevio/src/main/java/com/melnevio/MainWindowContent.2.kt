package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseState
import com.melnevio.presentation.MainViewModel
import com.melnevio.ui.SVDTheme
import com.melnevio.version.VersionInfo

/**
 * Wraps the main window body in the app theme; the theme follows the dark-mode toggle.
 */
@Composable
internal fun MainWindowContent(
    isDarkTheme: MutableState<Boolean>,
    isMacWindow: Boolean,
    viewModel: MainViewModel,
    language: State<Language>,
    downloadDir: State<String>,
    installedBrowsers: List<String>,
    applicationScope: ApplicationScope,
    downloads: State<List<DownloadItem>>,
    autoRetryEnabled: State<Boolean>,
    maxRetries: State<Int>,
    watchDefaultKeep: State<Int>,
    clipboardMonitorEnabled: State<Boolean>,
    autoFillFilenameEnabled: State<Boolean>,
    autoQueryEnabled: State<Boolean>,
    organizeByDomain: State<Boolean>,
    organizeByChannel: State<Boolean>,
    licenseState: State<LicenseState>,
    detectedUrl: MutableState<String>,
    videoQueryResult: State<VideoQueryResult?>,
    selectedFormat: State<VideoFormat?>,
    mergeSelectMode: State<Boolean>,
    mergeSelection: State<List<String>>,
    preferredBrowser: State<String>,
    upgradeHook: State<MainViewModel.UpgradeHookTrigger?>,
    schedules: State<List<ScheduledRecording>>,
    watches: State<List<WatchRow>>,
    allWatches: State<List<WatchedChannel>>,
    watchSort: State<WatchSort>,
    watchQuery: State<String>,
    cookieNudgeVisible: State<Boolean>,
    showLicenseDialog: MutableState<Boolean>,
    showProblemReport: MutableState<Boolean>,
    problemReportState: State<MainViewModel.ProblemReportState>,
    showDownloadErrorDialog: MutableState<Boolean>,
    downloadErrorType: MutableState<MainViewModel.DownloadError?>,
    showYtDlpUpdateDialog: MutableState<Boolean>,
    ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState>,
    showUpdateDialog: MutableState<Boolean>,
    updateVersionInfo: MutableState<VersionInfo?>,
) {
    // The theme reads isDarkTheme.value here, so flipping the toggle recomposes this whole subtree
    // with the new palette; passing a plain Boolean snapshot instead would freeze the theme.
    SVDTheme(isDarkTheme.value) {
        // Arguments are positional, so their order must match MainWindowBody's parameter list
        // exactly. Note that isDarkTheme is not first here: it is passed after preferredBrowser,
        // and adjacent State parameters of the same type would swap silently if reordered. Values
        // stay wrapped in State or MutableState so the body reads them lazily and only the parts
        // that use a value recompose when it changes; the MutableState ones (dialog flags,
        // detectedUrl, error and version holders, isDarkTheme) are the ones the body is allowed to
        // write back.
        MainWindowBody(
            isMacWindow,
            viewModel,
            language,
            downloadDir,
            installedBrowsers,
            applicationScope,
            downloads,
            autoRetryEnabled,
            maxRetries,
            watchDefaultKeep,
            clipboardMonitorEnabled,
            autoFillFilenameEnabled,
            autoQueryEnabled,
            organizeByDomain,
            organizeByChannel,
            licenseState,
            detectedUrl,
            videoQueryResult,
            selectedFormat,
            mergeSelectMode,
            mergeSelection,
            preferredBrowser,
            isDarkTheme,
            upgradeHook,
            schedules,
            watches,
            allWatches,
            watchSort,
            watchQuery,
            cookieNudgeVisible,
            showLicenseDialog,
            showProblemReport,
            problemReportState,
            showDownloadErrorDialog,
            downloadErrorType,
            showYtDlpUpdateDialog,
            ytDlpUpdateError,
            ytDlpUpdateState,
            showUpdateDialog,
            updateVersionInfo,
        )
    }
}
