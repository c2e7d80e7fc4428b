/*
 * Builds the desktop main window's content: plain values and shared flags go in, and the app
 * screen and its modal dialogs come out. The composable entry wraps each value in a State and
 * passes everything down a chain: MainWindowFrame, then MainContent, then MainScreenContent, then
 * MainWindowBody. The frame adds focus handling, macOS setup, fonts, theme and the close
 * confirmation. The body turns user actions into view model calls and draws the license, problem
 * report, download error, yt-dlp update and app update dialogs. Dialog visibility lives in
 * MutableState flags shared by every layer, so a write at any depth shows or hides a dialog on the
 * next recomposition.
 */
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
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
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
import com.melnevio.version.VersionService
import java.awt.Desktop
import java.net.URI

/**
 * The window content as [SvdApplication] calls it: the collected values are handed to
 * [MainWindowFrame] as states, and [exitApplication] as its application scope.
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
    // rememberUpdatedState keeps the newest exitApplication lambda. The scope object below is
    // remembered only once, and without this it would keep calling the lambda from the first
    // composition.
    val exit by rememberUpdatedState(exitApplication)
    // The scope object keeps one identity across recompositions, so remember blocks keyed on it
    // further down are not rebuilt. Each call still goes through exit, which holds the newest
    // lambda.
    val application = remember { object : ApplicationScope { override fun exitApplication() = exit() } }
    // Every plain value is wrapped in rememberUpdatedState. This gives a State object that is
    // stable across recompositions and is refreshed on each one. The already-mutable flags are
    // passed as they are so that deeper code can write them back. The frame is rebuilt on every
    // recomposition and then invoked at once with this window scope. All arguments are positional,
    // and many share a type, so a swapped pair of State<Boolean> values still compiles.
    MainWindowFrame(
        showCloseConfirm, rememberUpdatedState(language), viewModel, application, isDarkTheme,
        rememberUpdatedState(downloadDir), installedBrowsers, rememberUpdatedState(downloads),
        rememberUpdatedState(autoRetryEnabled), rememberUpdatedState(maxRetries), rememberUpdatedState(watchDefaultKeep),
        rememberUpdatedState(clipboardMonitorEnabled), rememberUpdatedState(autoFillFilenameEnabled),
        rememberUpdatedState(autoQueryEnabled), rememberUpdatedState(organizeByDomain), rememberUpdatedState(organizeByChannel),
        rememberUpdatedState(licenseState), detectedUrl, rememberUpdatedState(videoQueryResult),
        rememberUpdatedState(selectedFormat), rememberUpdatedState(mergeSelectMode), rememberUpdatedState(mergeSelection),
        rememberUpdatedState(preferredBrowser), rememberUpdatedState(upgradeHook), rememberUpdatedState(schedules),
        rememberUpdatedState(watches), rememberUpdatedState(allWatches), rememberUpdatedState(watchSort),
        rememberUpdatedState(watchQuery), rememberUpdatedState(cookieNudgeVisible), showLicenseDialog, showProblemReport,
        rememberUpdatedState(problemReportState), showDownloadErrorDialog, downloadErrorType, showYtDlpUpdateDialog,
        ytDlpUpdateError, rememberUpdatedState(ytDlpUpdateState), showUpdateDialog, updateVersionInfo,
    )(this)
}

/**
 * Holds the window's states and flags so that invoke can draw the themed body and the close
 * confirmation. The MutableState fields are shared with the caller: a write here, such as clearing
 * showCloseConfirm, is seen by whoever else holds the same object.
 */
public class MainWindowFrame(
  private val showCloseConfirm: MutableState<Boolean>,
  private val language: State<Language>,
  private val viewModel: MainViewModel,
  private val application: ApplicationScope,
  private val isDarkTheme: MutableState<Boolean>,
  private val downloadDir: State<String>,
  private val installedBrowsers: List<String>,
  private val downloads: State<List<DownloadItem>>,
  private val autoRetryEnabled: State<Boolean>,
  private val maxRetries: State<Int>,
  private val watchDefaultKeep: State<Int?>,
  private val clipboardMonitorEnabled: State<Boolean>,
  private val autoFillFilenameEnabled: State<Boolean>,
  private val autoQueryEnabled: State<Boolean>,
  private val organizeByDomain: State<Boolean>,
  private val organizeByChannel: State<Boolean>,
  private val licenseState: State<LicenseState>,
  private val detectedUrl: MutableState<String?>,
  private val videoQueryResult: State<VideoQueryResult?>,
  private val selectedFormat: State<VideoFormat?>,
  private val mergeSelectMode: State<Boolean>,
  private val mergeSelection: State<List<String>>,
  private val preferredBrowser: State<String>,
  private val upgradeHook: State<MainViewModel.UpgradeHookTrigger?>,
  private val schedules: State<List<ScheduledRecording>>,
  private val watches: State<List<WatchRow>>,
  private val allWatches: State<List<WatchedChannel>>,
  private val watchSort: State<WatchSort>,
  private val watchQuery: State<String>,
  private val cookieNudgeVisible: State<Boolean>,
  private val showLicenseDialog: MutableState<Boolean>,
  private val showProblemReport: MutableState<Boolean>,
  private val problemReportState: State<MainViewModel.ProblemReportState>,
  private val showDownloadErrorDialog: MutableState<Boolean>,
  private val downloadErrorType: MutableState<MainViewModel.DownloadError?>,
  private val showYtDlpUpdateDialog: MutableState<Boolean>,
  private val ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
  private val ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState>,
  private val showUpdateDialog: MutableState<Boolean>,
  private val updateVersionInfo: MutableState<VersionInfo?>,
) {
  // Runs one-time window effects, provides fonts and theme, then draws the body and, when
  // requested, the close confirmation on top of it.
  @Composable
  public operator fun invoke(window: FrameWindowScope) {
    // With a Unit key the effect runs only when this content first enters composition, not on
    // later recompositions. This brings the new window forward and gives it focus once.
    LaunchedEffect(Unit) {
     window.window.requestFocus()
     window.window.toFront()
    }
    // The OS name is read and checked once per composition lifetime. For example, an os.name
    // containing "Mac" lowercases to include "mac" and gives true.
    val isMacWindow = remember {
      val os = System.getProperty("os.name").lowercase()
      os.contains("mac")
    }
    // The check sits inside a Unit-keyed effect, so window and menu setup run at most once and
    // only on macOS. On other systems the effect does nothing.
    LaunchedEffect(Unit) { if (isMacWindow) {
     macWindowSetup(window)
     macMenuSetup()
    } }
    // Everything inside, including the close dialog's Text calls, reads fonts through
    // LocalSvdFonts.current. Those reads fail to find these fonts if they are moved outside this
    // provider.
    CompositionLocalProvider(value = LocalSvdFonts provides SvdFonts()) {
      // The theme reads isDarkTheme.value, so the body's theme toggle, which writes the same
      // MutableState, recomposes the theme here.
      SVDTheme(darkTheme = isDarkTheme.value) { MainContent(isDarkTheme, isMacWindow, viewModel,
          language, downloadDir, installedBrowsers, application, downloads, autoRetryEnabled,
          maxRetries, watchDefaultKeep, clipboardMonitorEnabled, autoFillFilenameEnabled,
          autoQueryEnabled, organizeByDomain, organizeByChannel, licenseState, detectedUrl,
          videoQueryResult, selectedFormat, mergeSelectMode, mergeSelection, preferredBrowser,
          upgradeHook, schedules, watches, allWatches, watchSort, watchQuery, cookieNudgeVisible,
          showLicenseDialog, showProblemReport, problemReportState, showDownloadErrorDialog,
          downloadErrorType, showYtDlpUpdateDialog, ytDlpUpdateError, ytDlpUpdateState,
          showUpdateDialog, updateVersionInfo)
        // The close dialog is drawn inside the theme, after the body. Every action clears it first so
        // the dialog cannot linger.
        if (showCloseConfirm.value) {
          // The strings are looked up on each recomposition from the current language state, so
          // switching language also updates this dialog's text while it is open.
          val s = StringResources.get(language.value)
          // Dismissing the modal from outside only clears the flag, which is the same effect as
          // the Stay button. Neither path exits or disposes anything.
          SvdModal(
            title = s.closeConfirmTitle,
            onDismiss = { showCloseConfirm.value = false },
            content = {
              Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
              ) {
                // The body text uses the main text color. The helper below uses the dimmer text3
                // color at a smaller size.
                Text(
                  text = s.closeConfirmBody,
                  color = svd.text,
                  fontFamily = LocalSvdFonts.current.mono,
                  fontSize = 11.sp,
                  lineHeight = 18.sp,
                )
                // The helper line is 10 sp with a 16 sp line height, against 11 sp and 18 sp for
                // the body above.
                Text(
                  text = s.closeConfirmHelper,
                  color = svd.text3,
                  fontFamily = LocalSvdFonts.current.mono,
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
                application.exitApplication()
              }, variant = BtnVariant.SECONDARY)
              SvdBtn(text = s.closeConfirmQuit, onClick = {
                showCloseConfirm.value = false
                // Saves the lists and stops downloads and recordings, as closing does.
                viewModel.dispose()
                application.exitApplication()
              }, variant = BtnVariant.DANGER)
            },
          )
        }
      }
    }
  }
}

/**
 * Hands the window's states on to the main window body (the theme is applied by the caller).
 */
@Composable
private fun MainContent(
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
    watchDefaultKeep: State<Int?>,
    clipboardMonitorEnabled: State<Boolean>,
    autoFillFilenameEnabled: State<Boolean>,
    autoQueryEnabled: State<Boolean>,
    organizeByDomain: State<Boolean>,
    organizeByChannel: State<Boolean>,
    licenseState: State<LicenseState>,
    detectedUrl: MutableState<String?>,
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
    // Builds the holder and invokes it right away. Positions matter: isDarkTheme moves from first
    // place here to just after preferredBrowser in the holder. The compiler only catches a
    // misplacement when the types differ.
    MainScreenContent(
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
    )()
}

// State captured by the main window's content: the view model, the observed settings and
// the dialog flags the window reads and writes while it is drawn.
internal class MainScreenContent(
    val isMacWindow: Boolean,
    val viewModel: MainViewModel,
    val language: State<Language>,
    val downloadDir: State<String>,
    val installedBrowsers: List<String>,
    val application: ApplicationScope,
    val downloads: State<List<DownloadItem>>,
    val autoRetryEnabled: State<Boolean>,
    val maxRetries: State<Int>,
    val watchDefaultKeep: State<Int?>,
    val clipboardMonitorEnabled: State<Boolean>,
    val autoFillFilenameEnabled: State<Boolean>,
    val autoQueryEnabled: State<Boolean>,
    val organizeByDomain: State<Boolean>,
    val organizeByChannel: State<Boolean>,
    val licenseState: State<LicenseState>,
    val detectedUrl: MutableState<String?>,
    val videoQueryResult: State<VideoQueryResult?>,
    val selectedFormat: State<VideoFormat?>,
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
) {
    /** Draws the main window body from the captured state. */
    @Composable
    operator fun invoke() {
        // MainWindowBody is an extension on ApplicationScope, so calling it on application makes
        // exitApplication inside the body reach the remembered scope from mainWindowContent.
        application.MainWindowBody(
            isMacWindow,
            viewModel,
            language,
            downloadDir,
            installedBrowsers,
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

/**
 * Main window content: wires the main view model's state and callbacks into
 * the app body and shows the license, problem report, download error,
 * yt-dlp update and update dialogs.
 */
@Composable
private fun ApplicationScope.MainWindowBody(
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
    // Each by delegate reads its State inside this composable, so this body recomposes when any of
    // these values changes.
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
    // Declared var so that writing null here writes through to the shared detectedUrl
    // MutableState, which the caller also holds.
    var detectedUrl by detectedUrlState
    val videoQueryResult by videoQueryResultState
    val selectedFormat by selectedFormatState
    val mergeSelectMode by mergeSelectModeState
    val mergeSelection by mergeSelectionState
    val preferredBrowser by preferredBrowserState
    // Writes through to the same MutableState that SVDTheme reads in the frame, so toggling here
    // rethemes the whole window.
    var isDarkTheme by isDarkThemeState
    val upgradeHook by upgradeHookState
    // App receives only the trigger's key, or null when there is no trigger, not the trigger
    // object itself.
    val upgradeHookKey = upgradeHook?.key
    val schedules by schedulesState
    val watches by watchesState
    val allWatches by allWatchesState
    // The count comes from the full allWatches list, while the rows passed to App come from
    // watches. The two can differ in length.
    val watchCount = allWatches.size
    val watchSort by watchSortState
    val watchQuery by watchQueryState
    val cookieNudgeVisible by cookieNudgeVisibleState
    var showLicenseDialog by showLicenseDialogState
    var showProblemReport by showProblemReportState
    val problemReportState by problemReportStateHolder
    var showDownloadErrorDialog by showDownloadErrorDialogState
    // Delegated properties cannot be smart-cast in Kotlin, which is why the dialog code below uses
    // an explicit cast and a null branch even after a null check.
    val downloadErrorType by downloadErrorTypeState
    var showYtDlpUpdateDialog by showYtDlpUpdateDialogState
    val ytDlpUpdateError by ytDlpUpdateErrorState
    val ytDlpUpdateState by ytDlpUpdateStateHolder
    var showUpdateDialog by showUpdateDialogState
    val updateVersionInfo by updateVersionInfoState

    // Screen callbacks that pass user actions on to the view model.
    val onQueryVideo: (String) -> Unit = { url ->
        viewModel.queryVideo(url = url)
    }

    // These callbacks are plain lambdas and are created anew on each recomposition. The lambdas
    // passed inline to App are wrapped in remember instead.
    val onSelectFormat: (VideoFormat?) -> Unit = { format ->
        viewModel.selectFormat(format)
    }

    // ifBlank maps an empty or whitespace-only name to null. For example, "  " reaches the view
    // model as null, the same as no name at all, and a non-blank name passes unchanged.
    val onStartDownloadFromQuery: (String?) -> Unit = { fileName ->
        viewModel.startDownloadFromQuery(fileName = fileName?.ifBlank { null })
    }

    // Only the file name is normalized. The URL and referer are passed on as given, blank or not.
    val onStartDownload: (String, String?, String?) -> Unit = { url, fileName, referer ->
        viewModel.startDownload(url = url, fileName = fileName?.ifBlank { null }, referer = referer)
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

    val onSubmitDownloadFeedback: (String, String, String?) -> Unit = { recordId: String, sentiment: String, reason: String? ->
        viewModel.submitDownloadFeedback(recordId, sentiment, reason)
    }

    val onAutoRetryEnabled: (Boolean) -> Unit = { enabled: Boolean ->
        viewModel.setAutoRetryEnabled(enabled)
    }

    val onMaxRetries: (Int) -> Unit = { count: Int ->
        viewModel.setMaxRetries(count)
    }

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

    // The view model is updated first. Then the language code is recorded both as a user property
    // and as a language_changed event, so one selection sends two analytics calls.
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

    // The schedule's file name becomes its title, with blank mapped to null. The callback returns
    // the name of any error from addSchedule, or null when the view model returns none.
    val onAddSchedule: (String, String?, String?, Long, Long?) -> String? = { scheduleUrl, scheduleFileName, scheduleReferer, startAtMs, stopAtMs ->
        val err = viewModel.addSchedule(
            url = scheduleUrl,
            title = scheduleFileName?.ifBlank { null },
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
    // Each keystroke or edit is forwarded as it is. Filtering the watch rows is left to the view
    // model, whose result comes back through watchesState.
    val onWatchQuery: (String) -> Unit = { query -> viewModel.setWatchQuery(query) }
    // The fatal error's name ("" when none) with the counts (added, duplicate, invalid). A blank
    // retry count means 0, which the view model reads as its default.
    val onAddWatches: (String, Long, Int?, WatchTrimSetting) -> Pair<String, Triple<Int, Int, Int>>? = { urlsText, intervalMs, retries, trim ->
        val (err, counts) = viewModel.addWatches(text = urlsText, rescanIntervalMs = intervalMs, maxRetries = retries ?: 0, trim = trim)
        (err ?: "") to counts
    }
    // The trim setting is split into its keep and mode fields, because the view model takes them
    // as separate arguments; null turns trimming off.
    val onSetWatchTrim: (String, WatchTrimSetting?) -> Unit = { id, trim ->
        viewModel.setWatchTrim(id = id, keepLastParts = trim?.keep, mode = trim?.mode ?: WatchTrimMode.TRASH)
    }
    // The pause, resume and remove callbacks forward the watch id unchanged.
    val onPauseWatch: (String) -> Unit = { id -> viewModel.pauseWatch(id) }
    val onResumeWatch: (String) -> Unit = { id -> viewModel.resumeWatch(id) }
    val onRemoveWatch: (String) -> Unit = { id -> viewModel.removeWatch(id) }

    // Only forwards the note. Progress and results come back through problemReportState, which the
    // dialog reads.
    val onSendProblemReport: (String) -> Unit = { note ->
        viewModel.sendProblemReport(note)
    }
    // The dialog flag is cleared before the view model state is reset, so the problem report is
    // hidden in the same step that discards it.
    val onResetProblemReport: () -> Unit = {
        showProblemReport = false
        viewModel.resetProblemReport()
    }

    // App takes a long positional list. Its order must match App's parameters exactly, because
    // many neighbors share a type, for example the Boolean settings and the String callbacks.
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
        onRetryDownload,
        remember { { AmplitudeService.track("sample_url_tried") } },
        onSelectFormat,
        remember(viewModel) { viewModel::clearVideoQuery },
        remember(viewModel) { viewModel::cancelVideoQuery },
        onQueryVideo,
        onStartDownload,
        onStartDownloadFromQuery,
        onCancelDownload,
        onRemoveDownload,
        remember(viewModel) { viewModel::clearCompleted },
        mergeSelectMode,
        mergeSelection,
        onMergeSelectMode,
        onToggleMergeSelection,
        remember(viewModel) { viewModel::mergeSelected },
        onSubmitDownloadFeedback,
        {
            // selectFolder starts from the current download directory and uses the localized
            // dialog title. A null result, which happens when the picker is cancelled, leaves the
            // setting unchanged.
            val chosen = selectFolder(downloadDir, StringResources.get(language).selectFolder)
            if (chosen != null) viewModel.setDownloadDir(chosen)
        },
        { openFolder(downloadDir) },
        onAutoRetryEnabled,
        onMaxRetries,
        watchDefaultKeep,
        onWatchDefaultKeep,
        onClipboardMonitorEnabled,
        onAutoFillFilenameEnabled,
        onAutoQueryEnabled,
        onOrganizeByDomain,
        onOrganizeByChannel,
        onLanguageSelected,
        remember { { detectedUrl = null } },
        remember {
            {
                // Opens the license dialog and records the click with header as its trigger
                // source. The hook's CTA below opens the same dialog through a different path.
                showLicenseDialog = true
                AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to "header"))
            }
        },
        remember { { openPrivacySettings() } },
        remember(viewModel) { viewModel::retryWithChrome },
        preferredBrowser,
        onPreferredBrowser,
        VersionService.CURRENT_VERSION,
        isDarkTheme,
        remember {
            {
                // The write takes effect at once, so the line below already reads the new value.
                // For example, going from dark (true) to light records "light".
                isDarkTheme = !isDarkTheme
                AmplitudeService.track("theme_toggled", mapOf("theme" to if (isDarkTheme) "dark" else "light"))
            }
        },
        upgradeHookKey,
        remember(viewModel) { viewModel::dismissUpgradeHook },
        remember(viewModel) {
            {
                // The view model is told about the CTA click before the license dialog flag is
                // set, so both happen in one click.
                viewModel.onUpgradeHookCtaClicked()
                showLicenseDialog = true
            }
        },
        schedules,
        onAddSchedule,
        onRemoveSchedule,
        onCancelSchedule,
        watches,
        watchCount,
        watchSort,
        onWatchSort,
        watchQuery,
        onWatchQuery,
        onAddWatches,
        onSetWatchTrim,
        onRemoveWatch,
        onPauseWatch,
        onResumeWatch,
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
        // The dialog gets the view model's license manager and closes only by clearing the shared
        // flag.
        LicenseDialog(
            licenseManager = viewModel.licenseManager,
            strings = StringResources.get(language),
            onClose = remember { { showLicenseDialog = false } },
            checkoutUrl = "https://store.example/checkout/buy/CHECKOUT_ID",
        )
    }

    // Problem report form
    if (showProblemReport) {
        // isLicensed is true only when the license state carries a non-null key. Dismissing goes
        // through onResetProblemReport, which hides the form before resetting it.
        ProblemReportDialog(
            strings = StringResources.get(language),
            state = problemReportState,
            isLicensed = licenseState.licenseKey != null,
            onSubmit = onSendProblemReport,
            onOpenLogs = remember { { LogFolder.open() } },
            onDismiss = onResetProblemReport,
        )
    }

    // Download error dialog
    if (showDownloadErrorDialog && downloadErrorType != null) {
        // Strings are resolved for the current language each time this dialog recomposes.
        val strings = StringResources.get(language)
        // The yt-dlp update case maps to an empty title and message because it has its own dialog
        // below. The null branch keeps the when exhaustive, since the delegated property cannot be
        // smart-cast.
        val (title, message) = when (downloadErrorType) {
            is MainViewModel.DownloadError.TrialExpired -> {
                // Trial expiry is one of the two cases whose OK button leads on to the license
                // dialog.
                strings.trialExpired to strings.trialExpiredMessage
            }
            is MainViewModel.DownloadError.DailyLimitReached -> {
                // Reaching the daily limit is the other case whose OK button opens the license
                // dialog.
                strings.dailyLimitReached to strings.dailyLimitReachedMessage
            }
            is MainViewModel.DownloadError.ConcurrentLimitReached -> {
                // Hitting the concurrent limit only shows the message. OK closes the dialog
                // without opening anything else.
                strings.concurrentLimitReached to strings.concurrentLimitReachedMessage
            }
            is MainViewModel.DownloadError.NetworkError -> {
                // The cast is needed because downloadErrorType is delegated and not smart-cast.
                // The message shown is the error's own text, not a localized string.
                strings.networkError to (downloadErrorType as MainViewModel.DownloadError.NetworkError).message
            }
            is MainViewModel.DownloadError.YtDlpUpdateNeeded -> "" to ""
            // Not reached while the enclosing check requires a non-null error, but it is required
            // for an exhaustive when.
            null -> "" to ""
        }
        // OK reads the error first and hides the dialog, then opens the license dialog only for
        // TrialExpired or DailyLimitReached. Close and an outside dismiss only clear the flag and
        // leave downloadErrorType as it was.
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
                            // This only sets the flag. The license dialog appears on the next
                            // recomposition, through the block above.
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
        // Strings are looked up again for this dialog, so a language change updates it while it is
        // open.
        val strings = StringResources.get(language)
        // The non-null assertion stands in for a smart cast, which the delegated property does not
        // allow. The null check just above keeps it from failing at this point.
        val error = ytDlpUpdateError!!
        // This captures the update state for this composition. The dismiss lambda is keyed on it,
        // so a new lambda is built whenever the state changes and never tests a stale value.
        val updateState = ytDlpUpdateState
        // The update button retries with the URL, file name and referer carried by the yt-dlp
        // error. Both buttons are disabled while the update is downloading.
        AlertDialog(
            onDismissRequest = remember(updateState) {
                {
                    // Don't allow dismiss while downloading
                    if (updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        // When the state is Downloading, clicking outside does nothing, so the
                        // dialog stays open until the download ends.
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
        // The non-null assertion relies on the null check just above, because the delegated
        // property cannot be smart-cast.
        val versionInfo = updateVersionInfo!!
        val strings = StringResources.get(language)
        // The dialog gets the version info and the localized strings. It has two exits: dismiss,
        // or restart to install the update.
        UpdateDialog(
            versionInfo = versionInfo,
            strings = strings,
            onDismiss = remember {
                {
                    // Dismissing only hides the dialog and records update_dismissed.
                    // updateVersionInfo stays set.
                    showUpdateDialog = false
                    AmplitudeService.track("update_dismissed")
                }
            },
            onRestartForUpdate = remember(viewModel, this@MainWindowBody) {
                {
                    // The order matches the close dialog's Quit button: first record the event,
                    // then dispose the view model, then exit through the remembered scope.
                    AmplitudeService.track("update_self_install")
                    // Disposing before exiting runs the view model's shutdown work, as Quit does,
                    // before the application closes.
                    viewModel.dispose()
                    // This resolves to the MainWindowBody receiver, the scope that wraps the
                    // newest exit lambda.
                    exitApplication()
                }
            },
        )
    }
}

/**
 * Acts only on macOS. On any other system it returns without doing anything.
 */
private fun openPrivacySettings() {
    try {
        val os = System.getProperty("os.name").lowercase()
        if (os.contains("mac")) {
            // The command is passed as an argument array, so each element reaches the process as a
            // single argument, with no shell splitting. Failures are caught below and printed.
            Runtime.getRuntime().exec(
                arrayOf(
                    "open",
                    // System Settings → Privacy & Security → Full Disk Access
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles",
                ),
            )
        }
    } catch (e: Exception) {
        // Errors are printed and then swallowed, so a failed launch never reaches the caller or
        // the UI.
        e.printStackTrace()
    }
}

/**
 * Opens a fixed browser download page in the system's default browser.
 */
private fun openChromeDownload() {
    try {
        // Desktop.browse can throw when desktop browsing is not supported or the launch fails.
        // Those errors are caught and only printed.
        Desktop.getDesktop().browse(URI("https://www.google.com/chrome/"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
