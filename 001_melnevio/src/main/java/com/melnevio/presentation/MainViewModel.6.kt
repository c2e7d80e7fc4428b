package com.melnevio.presentation

import com.melnevio.domain.DownloaderFactory
import com.melnevio.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val licenseManager: LicenseManager,
    private val downloaderFactory: DownloaderFactory,
    private val scope: CoroutineScope,
    private val analytics: (event: String, params: Map<String, Any>) -> Unit,
) {

    private val _extractionState = MutableStateFlow<ExtractionState>(ExtractionState.Idle)

    fun extractM3u8(url: String) {
        // Blank input is ignored and leaves the current state unchanged.
        if (url.isBlank()) return
        // Extracting is set before the coroutine runs; a second call while one is running starts
        // another extraction, and whichever finishes last sets the final state.
        _extractionState.value = ExtractionState.Extracting
        scope.launch {
            val downloader = downloaderFactory.create()
            downloader.extractM3u8FromPage(url).fold(
                onSuccess = { result ->
                    _extractionState.value = ExtractionState.Success(
                        result.m3u8Url,
                        result.referer,
                        result.title,
                    )
                },
                onFailure = { e ->
                    _extractionState.value = ExtractionState.Error(e.message ?: "알 수 없는 오류")
                },
            )
        }
    }

    fun clearExtractionState() {
        _extractionState.value = ExtractionState.Idle
    }

    fun startDownloadWithExtraction(m3u8Url: String, referer: String, fileName: String?) {
        // Clearing first means the extraction dialog is dismissed before the download starts.
        clearExtractionState()
        startDownload(m3u8Url, fileName, referer, "extraction")
    }

    val downloadError: SharedFlow<DownloadError> = _downloadError.asSharedFlow()

    sealed class DownloadError {
        data object TrialExpired : DownloadError()
        data object DailyLimitReached : DownloadError()
        data class ConcurrentLimitReached(val max: Int) : DownloadError()
        data class NetworkError(val message: String) : DownloadError()
        data class YtDlpUpdateNeeded(val errorMessage: String, val url: String, val fileName: String?, val referer: String?) : DownloadError()
    }

    // ── Upgrade Hook ──────────────────────────────────────────────────────

    sealed class UpgradeHookTrigger(val key: String) {
        data object FirstDownloadComplete : UpgradeHookTrigger("first_download_complete")
        data object DailyLimit : UpgradeHookTrigger("daily_limit")
        data class ConcurrentLimit(val maxConcurrent: Int) : UpgradeHookTrigger("concurrent_limit")
        data class ExpiryD1(val daysRemaining: Int) : UpgradeHookTrigger("expiry_d1")
    }

    private val _upgradeHook = MutableStateFlow<UpgradeHookTrigger?>(null)
    val upgradeHook: StateFlow<UpgradeHookTrigger?> = _upgradeHook.asStateFlow()
    private val firedTriggers = mutableSetOf<String>()

    private fun fireUpgradeHook(trigger: UpgradeHookTrigger) {
        // Pro users never see upgrade hooks, and a skipped trigger is not recorded, so it can
        // still fire if the user later stops being pro.
        if (licenseManager.licenseState.value.isPro) return
        // Adding the key and checking in one step means each trigger type shows at most once per
        // view model instance; ExpiryD1 with a different daysRemaining still counts as already
        // fired.
        if (!firedTriggers.add(trigger.key)) return
        _upgradeHook.value = trigger
        analytics("upgrade_hook_shown", mapOf("trigger" to trigger.key))
    }

    fun dismissUpgradeHook() {
        // Dismissing with no hook showing does nothing and logs nothing.
        val current = _upgradeHook.value ?: return
        analytics("upgrade_hook_dismissed", mapOf("trigger" to current.key))
        _upgradeHook.value = null
    }

    fun onUpgradeHookCtaClicked() {
        // If no hook is showing, the click is still logged, under "unknown".
        val key = _upgradeHook.value?.key ?: "unknown"
        analytics("upgrade_clicked", mapOf("trigger_source" to key))
        _upgradeHook.value = null
    }

    val ytDlpUpdateState: StateFlow<YtDlpUpdateState> = _ytDlpUpdateState.asStateFlow()
}
