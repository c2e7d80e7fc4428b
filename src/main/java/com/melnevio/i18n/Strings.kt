/*
 * Maps named UI texts to entries of a string-keyed table for one language. Every property is a
 * getter that calls lookup with a literal key, so each read goes back to the map rather than to a
 * stored copy of the text. A key absent from the map yields the key itself instead of an error or
 * null, which keeps screens readable when a translation is incomplete. currentLanguage is carried
 * alongside the map but takes no part in any lookup, and getKeys exposes the map's key set to code
 * in the same module.
 */
package com.melnevio.i18n

/**
 * Type-safe wrapper for localized strings.
 */
class Strings(
    val currentLanguage: Language,
    private val values: Map<String, String>
) {
    /**
     * Every property reads its text through this one function. It does a plain map get with no
     * trimming, case folding, formatting or fallback to another language, so a key must match its
     * map entry character for character to be found.
     */
    private fun lookup(key: String): String {
        // Because values is typed Map<String, String>, a null from the get can only mean the key
        // is absent, never a stored null. For example, with an empty map, download returns the
        // text "download" and watchTrimSummaryFormat returns "watchTrimSummaryFormat". Missing
        // entries therefore show on screen as their raw key rather than failing.
        return values[key] ?: key // Fallback to key if missing
    }

    // App Name & Subtitle
    val appName: String get() = lookup("appName")
    /**
     * In every property here, the key literal is spelled the same as the property name. Renaming a
     * property through refactoring leaves its literal unchanged. Editing a literal without adding
     * the matching map entry makes that getter fall back to showing the key text.
     */
    val appSubtitle: String get() = lookup("appSubtitle")
    /**
     * These are custom getters with no backing field, so each read runs lookup again. If the map
     * passed to the constructor is mutated later, the next read returns whatever the map holds at
     * that moment.
     */
    val settingsLabel: String get() = lookup("settingsLabel")
    val themeLight: String get() = lookup("themeLight")
    val themeDark: String get() = lookup("themeDark")

    // Step titles & help
    val stepPasteLink: String get() = lookup("stepPasteLink")
    /**
     * A help text uses a separate key from its step title, so a map can supply one and lack the
     * other. Each then falls back on its own, leaving a translated title next to a raw-key help
     * line or the reverse.
     */
    val stepPasteLinkHelp: String get() = lookup("stepPasteLinkHelp")
    val refererAdd: String get() = lookup("refererAdd")
    /**
     * refererAdd and refererAdded are two independent keys. This class holds no state saying which
     * one applies, so the caller's choice of property alone decides which text appears.
     */
    val refererAdded: String get() = lookup("refererAdded")
    val stepPickQuality: String get() = lookup("stepPickQuality")
    val stepPickQualityHelp: String get() = lookup("stepPickQualityHelp")
    val checkingLink: String get() = lookup("checkingLink")
    val stepSaveTo: String get() = lookup("stepSaveTo")
    val filenameAutoHint: String get() = lookup("filenameAutoHint")
    val filenameManualHint: String get() = lookup("filenameManualHint")
    val refererDialogHelp: String get() = lookup("refererDialogHelp")

    // Placeholders
    val urlPlaceholder: String get() = lookup("urlPlaceholder")
    val filenamePlaceholder: String get() = lookup("filenamePlaceholder")
    val refererPlaceholder: String get() = lookup("refererPlaceholder")
    val refererTooltip: String get() = lookup("refererTooltip")

    // Buttons
    val changeFolder: String get() = lookup("changeFolder")
    val download: String get() = lookup("download")

    // Toggles
    val autoDetectUrl: String get() = lookup("autoDetectUrl")
    /**
     * Toggle labels carry text only. The on/off value of each toggle is not stored or read
     * anywhere in this class.
     */
    val autoFillFilename: String get() = lookup("autoFillFilename")
    val autoQueryVideo: String get() = lookup("autoQueryVideo")
    val organizeByDomain: String get() = lookup("organizeByDomain")
    val organizeByChannel: String get() = lookup("organizeByChannel")
    val autoRetry: String get() = lookup("autoRetry")

    // Download section
    val times: String get() = lookup("times")
    /**
     * The stored text is returned unchanged. lookup inserts no numbers, so this text holds a count
     * only if the map entry itself contains one.
     */
    val downloads: String get() = lookup("downloads")
    val clearCompleted: String get() = lookup("clearCompleted")
    val noDownloads: String get() = lookup("noDownloads")
    val noDownloadsHint: String get() = lookup("noDownloadsHint")
    val tryExampleHint: String get() = lookup("tryExampleHint")
    val tryYoutubeSample: String get() = lookup("tryYoutubeSample")

    // Feedback prompt
    val feedbackPrompt: String get() = lookup("feedbackPrompt")
    val feedbackThanks: String get() = lookup("feedbackThanks")
    val feedbackReasonPrompt: String get() = lookup("feedbackReasonPrompt")
    /**
     * The four feedback reason keys share a prefix but are looked up one by one. Nothing checks
     * that all four exist, so a partial map can mix translated options and raw-key options in the
     * same list.
     */
    val feedbackReasonWrongVideo: String get() = lookup("feedbackReasonWrongVideo")
    val feedbackReasonQuality: String get() = lookup("feedbackReasonQuality")
    val feedbackReasonFailed: String get() = lookup("feedbackReasonFailed")
    val feedbackReasonOther: String get() = lookup("feedbackReasonOther")

    // Action buttons
    val cancel: String get() = lookup("cancel")
    val retry: String get() = lookup("retry")
    val delete: String get() = lookup("delete")

    // Status
    val downloading: String get() = lookup("downloading")
    val preparing: String get() = lookup("preparing")
    val converting: String get() = lookup("converting")
    val merging: String get() = lookup("merging")
    val mergeRemaining: String get() = lookup("mergeRemaining")

    // Merge
    val selectForMerge: String get() = lookup("selectForMerge")
    val mergeSelected: String get() = lookup("mergeSelected")
    val cancelSelection: String get() = lookup("cancelSelection")
    val mergeHint: String get() = lookup("mergeHint")
    val detailSourceMerge: String get() = lookup("detailSourceMerge")
    /**
     * completed, failed, waiting and retrying sit under the merge heading but are ordinary
     * lookups. How properties are grouped in this class has no effect on which entry is read.
     */
    val completed: String get() = lookup("completed")
    val failed: String get() = lookup("failed")
    val waiting: String get() = lookup("waiting")
    val retrying: String get() = lookup("retrying")

    // Errors
    val downloadFailed: String get() = lookup("downloadFailed")
    val maxRetriesExceeded: String get() = lookup("maxRetriesExceeded")
    val refererHint: String get() = lookup("refererHint")

    // Permissions
    val ok: String get() = lookup("ok")
    val openSystemSettings: String get() = lookup("openSystemSettings")
    val useChrome: String get() = lookup("useChrome")

    // File operations
    val selectFolder: String get() = lookup("selectFolder")
    val openFolder: String get() = lookup("openFolder")

    // Quality picker
    val queryQuality: String get() = lookup("queryQuality")
    val queryingFormats: String get() = lookup("queryingFormats")
    val selectQuality: String get() = lookup("selectQuality")
    val defaultQualityHint: String get() = lookup("defaultQualityHint")
    val audioOnly: String get() = lookup("audioOnly")

    // Video query
    val queryVideo: String get() = lookup("queryVideo")
    val queryingVideo: String get() = lookup("queryingVideo")
    val videoFound: String get() = lookup("videoFound")
    val streamingUrlReady: String get() = lookup("streamingUrlReady")

    // Extraction
    val extractVideo: String get() = lookup("extractVideo")
    val extractingVideo: String get() = lookup("extractingVideo")
    val extractionSuccess: String get() = lookup("extractionSuccess")
    val extractionFailed: String get() = lookup("extractionFailed")
    val downloadExtracted: String get() = lookup("downloadExtracted")
    val extractableHint: String get() = lookup("extractableHint")

    // Language
    val language: String get() = lookup("language")

    // License & Monetization
    val licenseActivation: String get() = lookup("licenseActivation")
    val enterLicenseKey: String get() = lookup("enterLicenseKey")
    val licenseKeyPlaceholder: String get() = lookup("licenseKeyPlaceholder")
    val licenseDialogValueProp: String get() = lookup("licenseDialogValueProp")
    val activate: String get() = lookup("activate")
    /**
     * Each license outcome has its own key. The class maps no result codes to texts, so picking
     * among licenseValid, licenseInvalid, licenseExpired, deviceLimitReached and networkError
     * rests entirely on the code reading these properties.
     */
    val licenseValid: String get() = lookup("licenseValid")
    val licenseInvalid: String get() = lookup("licenseInvalid")
    val licenseExpired: String get() = lookup("licenseExpired")
    val deviceLimitReached: String get() = lookup("deviceLimitReached")
    val networkError: String get() = lookup("networkError")
    val activating: String get() = lookup("activating")
    val deactivate: String get() = lookup("deactivate")
    val buyLicense: String get() = lookup("buyLicense")

    // Trial Mode
    val trialMode: String get() = lookup("trialMode")
    val trialModeDescription: String get() = lookup("trialModeDescription")
    /**
     * Only the label is fetched here. No licensee name or device count is inserted by lookup,
     * including for devicesUsed on the next line.
     */
    val licensedTo: String get() = lookup("licensedTo")
    val devicesUsed: String get() = lookup("devicesUsed")
    /**
     * Returned verbatim with no day count or download count substituted. lookup also has no plural
     * handling, so one stored text serves every number.
     */
    val trialDaysRemaining: String get() = lookup("trialDaysRemaining")
    val trialDownloadsRemaining: String get() = lookup("trialDownloadsRemaining")
    val trialExpired: String get() = lookup("trialExpired")
    val trialExpiredMessage: String get() = lookup("trialExpiredMessage")
    val dailyLimitReached: String get() = lookup("dailyLimitReached")
    val dailyLimitReachedMessage: String get() = lookup("dailyLimitReachedMessage")
    val concurrentLimitReached: String get() = lookup("concurrentLimitReached")
    val concurrentLimitReachedMessage: String get() = lookup("concurrentLimitReachedMessage")
    val upgradeToPro: String get() = lookup("upgradeToPro")
    val upgradeHookFirstDownloadComplete: String get() = lookup("upgradeHookFirstDownloadComplete")
    val upgradeHookConcurrentLimit: String get() = lookup("upgradeHookConcurrentLimit")
    val upgradeHookDailyLimit: String get() = lookup("upgradeHookDailyLimit")

    // Expiry hook
    val upgradeHookExpiryD1: String get() = lookup("upgradeHookExpiryD1")

    // Upgrade-hook banner CTA/dismiss
    val upgradeHookCta: String get() = lookup("upgradeHookCta")
    /**
     * The call-to-action and dismiss labels are separate keys. A map with only one of them shows
     * the other as its raw key name.
     */
    val upgradeHookDismiss: String get() = lookup("upgradeHookDismiss")

    // Device Management
    val manageDevices: String get() = lookup("manageDevices")
    val registeredDevices: String get() = lookup("registeredDevices")
    val removeDevice: String get() = lookup("removeDevice")
    val thisDevice: String get() = lookup("thisDevice")
    val selectDeviceToRemove: String get() = lookup("selectDeviceToRemove")
    val deviceRemoved: String get() = lookup("deviceRemoved")

    // Auto-Update
    val updateAvailable: String get() = lookup("updateAvailable")
    val updateMessage: String get() = lookup("updateMessage")
    val updateNow: String get() = lookup("updateNow")
    val later: String get() = lookup("later")
    val updateDownloaded: String get() = lookup("updateDownloaded")
    val updateRunManually: String get() = lookup("updateRunManually")
    val updateShowFile: String get() = lookup("updateShowFile")
    val updateDownloadFailedBrowser: String get() = lookup("updateDownloadFailedBrowser")
    /**
     * currentVersion and latestVersion supply labels only. The version values themselves are not
     * part of this class.
     */
    val currentVersion: String get() = lookup("currentVersion")
    val latestVersion: String get() = lookup("latestVersion")

    // Settings: yt-dlp update
    val ytDlpUpdateTitle: String get() = lookup("ytDlpUpdateTitle")
    val ytDlpUpdateMessage: String get() = lookup("ytDlpUpdateMessage")
    val ytDlpUpdatingTitle: String get() = lookup("ytDlpUpdatingTitle")
    val ytDlpUpdatingMessage: String get() = lookup("ytDlpUpdatingMessage")
    val ytDlpUpdateDoneTitle: String get() = lookup("ytDlpUpdateDoneTitle")
    val ytDlpUpdateDoneMessage: String get() = lookup("ytDlpUpdateDoneMessage")
    val ytDlpUpdateFailedTitle: String get() = lookup("ytDlpUpdateFailedTitle")
    val ytDlpUpdateButton: String get() = lookup("ytDlpUpdateButton")

    // Settings: browser used for cookies
    val browserForCookies: String get() = lookup("browserForCookies")
    val browserSafari: String get() = lookup("browserSafari")
    val browserChrome: String get() = lookup("browserChrome")
    /**
     * The permission hint for each browser is its own key. It is not derived from browserSafari or
     * browserChrome, so renaming one of those entries leaves this text unchanged.
     */
    val browserSafariPermission: String get() = lookup("browserSafariPermission")
    val browserChromeRecommended: String get() = lookup("browserChromeRecommended")

    // Cookie nudge
    val cookieNudgeTitle: String get() = lookup("cookieNudgeTitle")
    val cookieNudgeBody: String get() = lookup("cookieNudgeBody")
    val cookieNudgeOpenSettings: String get() = lookup("cookieNudgeOpenSettings")
    val cookieNudgeInstallChrome: String get() = lookup("cookieNudgeInstallChrome")
    /**
     * cookieNudgeSwitchTo is fetched as stored, with no browser name appended by lookup.
     */
    val cookieNudgeSwitchTo: String get() = lookup("cookieNudgeSwitchTo")
    val cookieNudgeDismiss: String get() = lookup("cookieNudgeDismiss")

    // Live stream recording
    val recording: String get() = lookup("recording")
    /**
     * The elapsed-time label comes back as stored. No duration is computed or inserted here.
     */
    val recordingElapsed: String get() = lookup("recordingElapsed")
    val liveFileAppearsWhenDone: String get() = lookup("liveFileAppearsWhenDone")
    val stopRecording: String get() = lookup("stopRecording")
    val liveNotice: String get() = lookup("liveNotice")

    // Scheduled recording
    val scheduleButton: String get() = lookup("scheduleButton")
    val scheduleDialogTitle: String get() = lookup("scheduleDialogTitle")
    val scheduleStartLabel: String get() = lookup("scheduleStartLabel")
    val scheduleStopLabel: String get() = lookup("scheduleStopLabel")
    val scheduleDatePlaceholder: String get() = lookup("scheduleDatePlaceholder")
    val scheduleTimePlaceholder: String get() = lookup("scheduleTimePlaceholder")
    val schedulePresetNone: String get() = lookup("schedulePresetNone")
    /**
     * The preset lengths appear only in the key names. lookup neither reads nor checks them, so
     * the stored texts alone decide what the user sees for each preset.
     */
    val schedulePreset30m: String get() = lookup("schedulePreset30m")
    val schedulePreset1h: String get() = lookup("schedulePreset1h")
    val schedulePreset2h: String get() = lookup("schedulePreset2h")
    val scheduleListTitle: String get() = lookup("scheduleListTitle")
    val scheduleStatusPending: String get() = lookup("scheduleStatusPending")
    val scheduleStatusRunning: String get() = lookup("scheduleStatusRunning")
    val scheduleStatusCompleted: String get() = lookup("scheduleStatusCompleted")
    val scheduleStatusMissed: String get() = lookup("scheduleStatusMissed")
    val scheduleStatusCanceled: String get() = lookup("scheduleStatusCanceled")
    val scheduleStatusFailed: String get() = lookup("scheduleStatusFailed")
    val scheduleAppMustRunNotice: String get() = lookup("scheduleAppMustRunNotice")
    /**
     * Each scheduling error has its own key, and this class performs no date or duration
     * validation. It only supplies the messages for those checks.
     */
    val scheduleErrorPast: String get() = lookup("scheduleErrorPast")
    val scheduleErrorStopBeforeStart: String get() = lookup("scheduleErrorStopBeforeStart")
    val scheduleErrorTooLong: String get() = lookup("scheduleErrorTooLong")
    val scheduleErrorDuplicate: String get() = lookup("scheduleErrorDuplicate")

    // Watch recording / watch-list monitoring
    val watchButton: String get() = lookup("watchButton")
    val watchDialogTitle: String get() = lookup("watchDialogTitle")
    val watchDialogDescription: String get() = lookup("watchDialogDescription")
    val watchUrlsLabel: String get() = lookup("watchUrlsLabel")
    val watchUrlsPlaceholder: String get() = lookup("watchUrlsPlaceholder")
    /**
     * Keys named as formats, such as this one, watchPartsFormat, watchTrimSummaryFormat,
     * watchTrimLastFormat, watchMinutesFormat and watchTimesFormat, return the raw stored pattern
     * with no arguments applied. A missing entry yields the bare key name, which holds no
     * placeholders for any later formatting to fill.
     */
    val watchBatchResultFormat: String get() = lookup("watchBatchResultFormat")
    val watchIntervalLabel: String get() = lookup("watchIntervalLabel")
    val watchRetriesLabel: String get() = lookup("watchRetriesLabel")
    val watchRetriesHint: String get() = lookup("watchRetriesHint")
    val watchAppMustRunNotice: String get() = lookup("watchAppMustRunNotice")
    val watchErrorNotPro: String get() = lookup("watchErrorNotPro")
    val watchErrorInvalidUrl: String get() = lookup("watchErrorInvalidUrl")
    val watchErrorInvalidInterval: String get() = lookup("watchErrorInvalidInterval")
    val watchErrorInvalidRetries: String get() = lookup("watchErrorInvalidRetries")
    val watchErrorDuplicate: String get() = lookup("watchErrorDuplicate")
    val watchListTitle: String get() = lookup("watchListTitle")
    val watchStatusWatching: String get() = lookup("watchStatusWatching")
    val watchStatusRecording: String get() = lookup("watchStatusRecording")
    val watchStatusPaused: String get() = lookup("watchStatusPaused")
    val watchStatusGaveUp: String get() = lookup("watchStatusGaveUp")
    val watchProbeLive: String get() = lookup("watchProbeLive")
    val watchProbeNotPublic: String get() = lookup("watchProbeNotPublic")
    val watchProbeOffline: String get() = lookup("watchProbeOffline")
    val watchProbeUnknown: String get() = lookup("watchProbeUnknown")
    val watchPartsFormat: String get() = lookup("watchPartsFormat")
    val watchSortLabel: String get() = lookup("watchSortLabel")
    val watchSortAdded: String get() = lookup("watchSortAdded")
    val watchSortName: String get() = lookup("watchSortName")
    val watchSearchHint: String get() = lookup("watchSearchHint")
    val watchSearchEmpty: String get() = lookup("watchSearchEmpty")
    val watchDetailTitle: String get() = lookup("watchDetailTitle")
    val watchDetailAddress: String get() = lookup("watchDetailAddress")
    val watchDetailStatus: String get() = lookup("watchDetailStatus")
    val watchDetailInterval: String get() = lookup("watchDetailInterval")
    /**
     * The close-confirmation keys sit among the watch texts, but their lookup is no different from
     * any other entry.
     */
    val closeConfirmTitle: String get() = lookup("closeConfirmTitle")
    val closeConfirmBody: String get() = lookup("closeConfirmBody")
    val closeConfirmStay: String get() = lookup("closeConfirmStay")
    val closeConfirmQuit: String get() = lookup("closeConfirmQuit")
    val closeConfirmHelper: String get() = lookup("closeConfirmHelper")
    val closeConfirmTrayBtn: String get() = lookup("closeConfirmTrayBtn")
    val watchTrimTitle: String get() = lookup("watchTrimTitle")
    val watchDefaultTrim: String get() = lookup("watchDefaultTrim")
    val watchTrimToggle: String get() = lookup("watchTrimToggle")
    val watchTrimKeepLabel: String get() = lookup("watchTrimKeepLabel")
    val watchTrimModeTrash: String get() = lookup("watchTrimModeTrash")
    val watchTrimModeDelete: String get() = lookup("watchTrimModeDelete")
    val watchTrimHint: String get() = lookup("watchTrimHint")
    val watchTrimDeleteWarning: String get() = lookup("watchTrimDeleteWarning")
    val watchTrimTrashNote: String get() = lookup("watchTrimTrashNote")
    val watchTrimOff: String get() = lookup("watchTrimOff")
    val watchTrimSummaryFormat: String get() = lookup("watchTrimSummaryFormat")
    val watchTrimLastFormat: String get() = lookup("watchTrimLastFormat")
    val watchErrorInvalidKeep: String get() = lookup("watchErrorInvalidKeep")
    val watchMinutesFormat: String get() = lookup("watchMinutesFormat")
    val watchTimesFormat: String get() = lookup("watchTimesFormat")
    val watchDetailRetries: String get() = lookup("watchDetailRetries")
    /**
     * The full and short delete confirmations are two separate entries. Neither one is derived
     * from the other.
     */
    val watchDeleteConfirm: String get() = lookup("watchDeleteConfirm")
    val watchDeleteConfirmShort: String get() = lookup("watchDeleteConfirmShort")
    val recordingMostlyEmpty: String get() = lookup("recordingMostlyEmpty")
    val watchMergeParts: String get() = lookup("watchMergeParts")
    val watchPausedLowDisk: String get() = lookup("watchPausedLowDisk")
    val watchPartBadge: String get() = lookup("watchPartBadge")
    val watchPause: String get() = lookup("watchPause")
    val watchResume: String get() = lookup("watchResume")
    /**
     * scheduleErrorInvalidDate is listed here beside the watch texts, apart from the other
     * schedule errors. Its placement changes nothing, since every lookup reads the same flat map.
     */
    val scheduleErrorInvalidDate: String get() = lookup("scheduleErrorInvalidDate")

    // Download detail screen: kind, source and field labels
    val detailTypeLabel: String get() = lookup("detailTypeLabel")
    /**
     * detailTypeLive and detailTypeVideo are plain texts. The class holds no kind value, so
     * deciding which one to show is left to the caller.
     */
    val detailTypeLive: String get() = lookup("detailTypeLive")
    val detailTypeVideo: String get() = lookup("detailTypeVideo")
    val detailSourceLabel: String get() = lookup("detailSourceLabel")
    val detailSourceExtension: String get() = lookup("detailSourceExtension")
    val detailSourceManual: String get() = lookup("detailSourceManual")
    val detailSourceClipboard: String get() = lookup("detailSourceClipboard")
    /**
     * Each download source has its own key, including detailSourceMerge defined under the merge
     * heading earlier. No list here ties the sources together.
     */
    val detailSourceScheduled: String get() = lookup("detailSourceScheduled")
    val detailSourceWatch: String get() = lookup("detailSourceWatch")
    val detailUrlLabel: String get() = lookup("detailUrlLabel")
    val detailFormatLabel: String get() = lookup("detailFormatLabel")
    val detailFileNameLabel: String get() = lookup("detailFileNameLabel")
    val detailRefererLabel: String get() = lookup("detailRefererLabel")
    val detailSaveLocationLabel: String get() = lookup("detailSaveLocationLabel")
    val detailErrorLabel: String get() = lookup("detailErrorLabel")
    val detailCreatedAtLabel: String get() = lookup("detailCreatedAtLabel")

    // Error details, log folder and problem reports
    val errorDetailButton: String get() = lookup("errorDetailButton")
    val errorDetailTitle: String get() = lookup("errorDetailTitle")
    val helpSection: String get() = lookup("helpSection")
    val openLogFolder: String get() = lookup("openLogFolder")
    val sendProblemReport: String get() = lookup("sendProblemReport")
    val reportDialogTitle: String get() = lookup("reportDialogTitle")
    val reportDialogBody: String get() = lookup("reportDialogBody")
    val reportNoteLabel: String get() = lookup("reportNoteLabel")
    val reportNotePlaceholder: String get() = lookup("reportNotePlaceholder")
    val reportSend: String get() = lookup("reportSend")
    val reportSending: String get() = lookup("reportSending")
    val reportSent: String get() = lookup("reportSent")
    /**
     * The report error keys are separate entries. This class maps no server or network outcome to
     * a message.
     */
    val reportErrorNoLicense: String get() = lookup("reportErrorNoLicense")
    val reportErrorRateLimited: String get() = lookup("reportErrorRateLimited")
    val reportErrorUnavailable: String get() = lookup("reportErrorUnavailable")
    val reportErrorNetwork: String get() = lookup("reportErrorNetwork")
    val reportErrorNoteTooLong: String get() = lookup("reportErrorNoteTooLong")
    val reportErrorFailed: String get() = lookup("reportErrorFailed")
    val reportNoLicenseBody: String get() = lookup("reportNoLicenseBody")

    // Common
    val close: String get() = lookup("close")

    // Internal: all keys present in the loaded values
    internal fun getKeys(): Set<String> {
        // This returns the keys of the map as it was given. It may include keys that no property
        // reads and may lack keys that properties ask for. Since the properties hide missing
        // entries behind the key fallback, this set is the only place in the class where such a
        // gap is visible.
        return values.keys
    }
}
