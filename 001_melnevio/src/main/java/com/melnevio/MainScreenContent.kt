package com.melnevio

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
import com.melnevio.version.VersionInfo

// State captured by the main window's content: the view model, the observed settings and
// the dialog flags the window reads and writes while it is drawn.
internal class MainScreenContent(
    val isMacWindow: Boolean,
    val viewModel: MainViewModel,
    val language: State<Language>,
    val downloadDir: State<String>,
    val installedBrowsers: List<String>,
    val thisApplication: ApplicationScope,
    val downloads: State<List<DownloadItem>>,
    val autoRetryEnabled: State<Boolean>,
    val maxRetries: State<Int>,
    val watchDefaultKeep: State<Int>,
    val clipboardMonitorEnabled: State<Boolean>,
    val autoFillFilenameEnabled: State<Boolean>,
    val autoQueryEnabled: State<Boolean>,
    val organizeByDomain: State<Boolean>,
    val organizeByChannel: State<Boolean>,
    val licenseState: State<LicenseState>,
    val detectedUrl: MutableState<String>,
    val videoQueryResult: State<VideoQueryResult>,
    val selectedFormat: State<VideoFormat>,
    val mergeSelectMode: State<Boolean>,
    val mergeSelection: State<List<String>>,
    val preferredBrowser: State<String>,
    val isDarkTheme: MutableState<Boolean>,
    val upgradeHook: State<MainViewModel.UpgradeHookTrigger?>,
    val schedules: State<List<ScheduledRecording>>,
    val watches: State<List<WatchRow>>,
    val allWatches: State<List<WatchedChannel>>,
    val watchSort: State<WatchSort>,
    val watchQuery: State<String>,
    val cookieNudgeVisible: State<Boolean>,
    val showLicenseDialog: MutableState<Boolean>,
    val showProblemReport: MutableState<Boolean>,
    val problemReportState: State<MainViewModel.ProblemReportState>,
    val showDownloadErrorDialog: MutableState<Boolean>,
    val downloadErrorType: MutableState<MainViewModel.DownloadError?>,
    val showYtDlpUpdateDialog: MutableState<Boolean>,
    val ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    val ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState>,
    val showUpdateDialog: MutableState<Boolean>,
    val updateVersionInfo: MutableState<VersionInfo?>,
)
