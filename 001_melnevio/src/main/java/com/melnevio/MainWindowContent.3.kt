package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.license.LicenseState
import com.melnevio.presentation.MainViewModel
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.Fonts
import com.melnevio.ui.LocalSvdFonts
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdColors
import com.melnevio.ui.SvdModal
import com.melnevio.ui.SvdTheme
import com.melnevio.version.VersionInfo

/**
 * Bundles the window's state handles and forwards them unchanged to MainContent. Of these, only
 * showCloseConfirm is written here.
 */
public class MainWindowContent(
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
  private val watchDefaultKeep: State<Int>,
  private val clipboardMonitorEnabled: State<Boolean>,
  private val autoFillFilenameEnabled: State<Boolean>,
  private val autoQueryEnabled: State<Boolean>,
  private val organizeByDomain: State<Boolean>,
  private val organizeByChannel: State<Boolean>,
  private val licenseState: State<LicenseState>,
  private val detectedUrl: MutableState<String>,
  private val videoQueryResult: State<VideoQueryResult>,
  private val selectedFormat: State<VideoFormat>,
  private val mergeSelectMode: State<Boolean>,
  private val mergeSelection: State<List<String>>,
  private val preferredBrowser: State<String>,
  private val upgradeHook: State<MainViewModel.UpgradeHookTrigger>,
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
  private val downloadErrorType: MutableState<MainViewModel.DownloadError>,
  private val showYtDlpUpdateDialog: MutableState<Boolean>,
  private val ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded>,
  private val ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState>,
  private val showUpdateDialog: MutableState<Boolean>,
  private val updateVersionInfo: MutableState<VersionInfo?>,
) {
  @Composable
  public operator fun invoke(window: FrameWindowScope) {
    // The Unit key runs this once per composition, so the window is focused and raised only on
    // first show.
    LaunchedEffect(Unit) {
     window.window.requestFocus()
     window.window.toFront()
    }
    // Computed once and kept across recompositions. Lowercasing lets any casing of "mac" in
    // os.name match.
    val isMacWindow = remember {
      val os = System.getProperty("os.name").lowercase()
      os.contains("mac")
    }
    // Runs once, and only when the OS check above matched.
    LaunchedEffect(Unit) { if (isMacWindow) {
     macWindowSetup(window)
     macMenuSetup()
    } }
    // The close dialog is composed only while the flag is true. Every action clears it first so
    // the dialog cannot linger.
    if (showCloseConfirm.value) {
      // Strings are looked up on each recomposition, so a language change updates the dialog text.
      val s = StringResources.get(language.value)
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
              color = SvdColors.TextPrimary,
              fontFamily = Fonts.Mono,
              fontSize = 11.sp,
              lineHeight = 18.sp,
            )
            Text(
              text = s.closeConfirmHelper,
              color = SvdColors.TextTertiary,
              fontFamily = Fonts.Mono,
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
            viewModel.forceQuit()
            application.exitApplication()
          }, variant = BtnVariant.DANGER)
        },
      )
    }
    // Fonts are provided above the theme so anything inside MainContent can read them through
    // LocalSvdFonts.
    CompositionLocalProvider(value = LocalSvdFonts provides svdFonts) {
      // The theme reads isDarkTheme.value, so writing that state recomposes with the other theme.
      // MainContent gets every handle, not snapshot values.
      SvdTheme(darkTheme = isDarkTheme.value) { MainContent(isDarkTheme, isMacWindow, viewModel,
          language, downloadDir, installedBrowsers, application, downloads, autoRetryEnabled,
          maxRetries, watchDefaultKeep, clipboardMonitorEnabled, autoFillFilenameEnabled,
          autoQueryEnabled, organizeByDomain, organizeByChannel, licenseState, detectedUrl,
          videoQueryResult, selectedFormat, mergeSelectMode, mergeSelection, preferredBrowser,
          upgradeHook, schedules, watches, allWatches, watchSort, watchQuery, cookieNudgeVisible,
          showLicenseDialog, showProblemReport, problemReportState, showDownloadErrorDialog,
          downloadErrorType, showYtDlpUpdateDialog, ytDlpUpdateError, ytDlpUpdateState,
          showUpdateDialog, updateVersionInfo) }
    }
  }
}
