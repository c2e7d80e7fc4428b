/*
 * Bundles the app's whole screen state and its event callbacks into one object, then draws them as
 * the root screen. The caller builds an AppSurface from plain values, MutableState holders and
 * lambdas, then calls the instance as a composable. invoke wraps everything in a full-size Surface
 * and passes each constructor value on to AppContent without change. No logic runs here: values
 * flow down to AppContent, and user actions flow back up through the lambdas to whoever built the
 * object. The MutableState fields are the only shared, writable state, because AppContent receives
 * the same holders the caller owns.
 */
package com.melnevio

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.svd

/**
 * All fields are private vals, so an instance is a fixed snapshot of its plain values. To show a
 * changed flag, count or list, the caller must build a new AppSurface. The MutableState fields
 * (settingsMenuExpanded, url, fileName, referer, showFailureDialog, failedItemName) can change in
 * place, because Compose tracks reads of their value. Nullable fields such as watchDefaultKeep,
 * preferredBrowser, upgradeHookKey, videoQueryResult and selectedFormat reach AppContent as null,
 * with no default put in their place. The trial and license fields are not checked against each
 * other here, so isTrialExpired true with isTrial false is passed on as is.
 */
internal class AppSurface(
    private val strings: Strings,
    private val titleBarInset: Dp,
    private val language: Language,
    private val isLicensed: Boolean,
    private val isTrial: Boolean,
    private val isTrialExpired: Boolean,
    private val trialDaysRemaining: Int,
    private val trialDownloadsRemaining: Int,
    private val trialDailyLimit: Int,
    private val onLanguageChange: (Language) -> Unit,
    private val onShowLicenseDialog: () -> Unit,
    private val isDarkTheme: Boolean,
    private val onToggleTheme: () -> Unit,
    private val clipboardMonitorEnabled: Boolean,
    private val autoFillFilenameEnabled: Boolean,
    private val autoQueryEnabled: Boolean,
    private val organizeByDomain: Boolean,
    private val organizeByChannel: Boolean,
    private val autoRetryEnabled: Boolean,
    private val maxRetries: Int,
    private val onClipboardMonitorChange: (Boolean) -> Unit,
    private val onAutoFillFilenameChange: (Boolean) -> Unit,
    private val onAutoQueryChange: (Boolean) -> Unit,
    private val onOrganizeByDomainChange: (Boolean) -> Unit,
    private val onOrganizeByChannelChange: (Boolean) -> Unit,
    private val onAutoRetryChange: (Boolean) -> Unit,
    private val onMaxRetriesChange: (Int) -> Unit,
    private val watchDefaultKeep: Int?,
    private val onWatchDefaultKeepChange: (Int?) -> Unit,
    private val preferredBrowser: String?,
    private val onPreferredBrowserChange: (String) -> Unit,
    private val onOpenSystemSettings: () -> Unit,
    private val appVersion: String,
    private val onOpenLogFolder: () -> Unit,
    private val onSendProblemReport: () -> Unit,
    private val upgradeHookKey: String?,
    private val settingsMenuExpanded: MutableState<Boolean>,
    private val onDismissUpgradeHook: () -> Unit,
    private val onUpgradeHookCta: () -> Unit,
    private val onClearVideoQuery: () -> Unit,
    private val downloadDir: String,
    private val videoQueryResult: VideoQueryResult?,
    private val selectedFormat: VideoFormat?,
    private val onSelectFolder: () -> Unit,
    private val onOpenFolder: () -> Unit,
    private val onQueryVideo: (String) -> Unit,
    private val onSelectFormat: (VideoFormat) -> Unit,
    private val onCancelVideoQuery: () -> Unit,
    private val onDownload: (String, String, String?) -> Unit,
    private val onDismissClipboard: () -> Unit,
    private val onDownloadFromQuery: (String) -> Unit,
    private val onRetryWithChrome: () -> Unit,
    private val onSchedule: (String, String, String?, Long, Long?) -> String?,
    private val onWatch: (String, Long, Int?, WatchTrimSetting) -> Pair<String, Triple<Int, Int, Int>>?,
    private val cookieNudgeVisible: Boolean,
    private val installedBrowsers: List<String>,
    private val onDismissCookieNudge: () -> Unit,
    private val onInstallChrome: () -> Unit,
    private val url: MutableState<String>,
    private val fileName: MutableState<String>,
    private val referer: MutableState<String>,
    private val watchTotalCount: Int,
    private val watches: List<WatchRow>,
    private val watchSort: WatchSort,
    private val onWatchSortChange: (WatchSort) -> Unit,
    private val watchQuery: String,
    private val onWatchQueryChange: (String) -> Unit,
    private val onPauseWatch: (String) -> Unit,
    private val onResumeWatch: (String) -> Unit,
    private val onRemoveWatch: (String) -> Unit,
    private val onWatchTrimChange: (String, WatchTrimSetting?) -> Unit,
    private val onMergeSelectModeChange: (Boolean) -> Unit,
    private val schedules: List<ScheduledRecording>,
    private val onCancelSchedule: (String) -> Unit,
    private val onRemoveSchedule: (String) -> Unit,
    private val downloads: List<DownloadItem>,
    private val onCancelDownload: (String) -> Unit,
    private val onRemoveDownload: (String) -> Unit,
    private val onRetryDownload: (String) -> Unit,
    private val onClearCompleted: () -> Unit,
    private val onSampleTried: () -> Unit,
    private val onFeedback: (String, String, String?) -> Unit,
    private val mergeSelectMode: Boolean,
    private val mergeSelection: List<String>,
    private val onToggleMergeSelection: (String) -> Unit,
    private val onMergeSelected: () -> Unit,
    private val showFailureDialog: MutableState<Boolean>,
    private val failedItemName: MutableState<String?>,
) {
    // invoke is declared as an operator, so a built instance is called like a composable function,
    // for example surface(). The @Composable marker means it can only be called from composable
    // code. Each recomposition reads the same captured fields, so repeated calls on one instance
    // pass the same plain values down. Only the MutableState holders can differ between calls.
    @Composable
    operator fun invoke() {
        // The Surface takes all the space its parent allows and paints its background with
        // svd.app. AppContent, its only child, is drawn on top of that color.
        Surface(modifier = Modifier.fillMaxSize(), color = svd.app) {
            // The arguments are named, so their order does not matter, but each name must match a
            // parameter of AppContent. Three text holders are renamed on the way: url becomes
            // urlState, fileName becomes fileNameState and referer becomes refererState. The
            // MutableState objects themselves are passed, not their values. A write to
            // urlState.value inside AppContent therefore updates the holder the caller owns and
            // triggers recomposition wherever that holder is read. onSchedule returns String? and
            // onWatch returns a nullable Pair of a String and a Triple of three Ints; both results
            // go straight back to AppContent's call sites.
            AppContent(
                strings = strings,
                titleBarInset = titleBarInset,
                language = language,
                isLicensed = isLicensed,
                isTrial = isTrial,
                isTrialExpired = isTrialExpired,
                trialDaysRemaining = trialDaysRemaining,
                trialDownloadsRemaining = trialDownloadsRemaining,
                trialDailyLimit = trialDailyLimit,
                onLanguageChange = onLanguageChange,
                onShowLicenseDialog = onShowLicenseDialog,
                isDarkTheme = isDarkTheme,
                onToggleTheme = onToggleTheme,
                clipboardMonitorEnabled = clipboardMonitorEnabled,
                autoFillFilenameEnabled = autoFillFilenameEnabled,
                autoQueryEnabled = autoQueryEnabled,
                organizeByDomain = organizeByDomain,
                organizeByChannel = organizeByChannel,
                autoRetryEnabled = autoRetryEnabled,
                maxRetries = maxRetries,
                onClipboardMonitorChange = onClipboardMonitorChange,
                onAutoFillFilenameChange = onAutoFillFilenameChange,
                onAutoQueryChange = onAutoQueryChange,
                onOrganizeByDomainChange = onOrganizeByDomainChange,
                onOrganizeByChannelChange = onOrganizeByChannelChange,
                onAutoRetryChange = onAutoRetryChange,
                onMaxRetriesChange = onMaxRetriesChange,
                watchDefaultKeep = watchDefaultKeep,
                onWatchDefaultKeepChange = onWatchDefaultKeepChange,
                preferredBrowser = preferredBrowser,
                onPreferredBrowserChange = onPreferredBrowserChange,
                onOpenSystemSettings = onOpenSystemSettings,
                appVersion = appVersion,
                onOpenLogFolder = onOpenLogFolder,
                onSendProblemReport = onSendProblemReport,
                upgradeHookKey = upgradeHookKey,
                settingsMenuExpanded = settingsMenuExpanded,
                onDismissUpgradeHook = onDismissUpgradeHook,
                onUpgradeHookCta = onUpgradeHookCta,
                onClearVideoQuery = onClearVideoQuery,
                downloadDir = downloadDir,
                videoQueryResult = videoQueryResult,
                selectedFormat = selectedFormat,
                onSelectFolder = onSelectFolder,
                onOpenFolder = onOpenFolder,
                onQueryVideo = onQueryVideo,
                onSelectFormat = onSelectFormat,
                onCancelVideoQuery = onCancelVideoQuery,
                onDownload = onDownload,
                onDismissClipboard = onDismissClipboard,
                onDownloadFromQuery = onDownloadFromQuery,
                onRetryWithChrome = onRetryWithChrome,
                onSchedule = onSchedule,
                onWatch = onWatch,
                cookieNudgeVisible = cookieNudgeVisible,
                installedBrowsers = installedBrowsers,
                onDismissCookieNudge = onDismissCookieNudge,
                onInstallChrome = onInstallChrome,
                urlState = url,
                fileNameState = fileName,
                refererState = referer,
                watchTotalCount = watchTotalCount,
                watches = watches,
                watchSort = watchSort,
                onWatchSortChange = onWatchSortChange,
                watchQuery = watchQuery,
                onWatchQueryChange = onWatchQueryChange,
                onPauseWatch = onPauseWatch,
                onResumeWatch = onResumeWatch,
                onRemoveWatch = onRemoveWatch,
                onWatchTrimChange = onWatchTrimChange,
                onMergeSelectModeChange = onMergeSelectModeChange,
                schedules = schedules,
                onCancelSchedule = onCancelSchedule,
                onRemoveSchedule = onRemoveSchedule,
                downloads = downloads,
                onCancelDownload = onCancelDownload,
                onRemoveDownload = onRemoveDownload,
                onRetryDownload = onRetryDownload,
                onClearCompleted = onClearCompleted,
                onSampleTried = onSampleTried,
                onFeedback = onFeedback,
                mergeSelectMode = mergeSelectMode,
                mergeSelection = mergeSelection,
                onToggleMergeSelection = onToggleMergeSelection,
                onMergeSelected = onMergeSelected,
                showFailureDialog = showFailureDialog,
                failedItemName = failedItemName,
            )
        }
    }
}
