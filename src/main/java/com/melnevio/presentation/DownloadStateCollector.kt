package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.YtDlpUpdater
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.isPermanent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Receives every progress/state update for one download and forwards it to the
// UI state, updates analytics, reports yt-dlp update-needed errors, and
// triggers an automatic retry for non-permanent failures of non-live downloads
// when `autoRetryEnabled` is on.
internal class DownloadStateCollector(
    private val viewModel: MainViewModel,
    private val item: DownloadItem,
) : FlowCollector<DownloadState> {
    override suspend fun emit(state: DownloadState) {
        // State is forwarded before analytics or retry, so the UI sees an error even when a retry
        // follows.
        viewModel.updateDownloadState(item.id, state)
        if (state is DownloadState.Completed) {
            AmplitudeService.track("download_completed", mapOf(
                "site" to viewModel.extractDomain(item.url),
                "source" to item.source,
                "is_live" to item.isLive,
                // % полноты записи; ниже 70% запись считается неполной.
                "recording_filled" to state.qualityRatio?.let { (it * 100).toInt() },
                "recording_incomplete" to (state.qualityRatio != null && state.qualityRatio < 0.7),
            ))
            // The upgrade hook counts downloads the user actually GOT, not
            // starts; each item is counted only once.
            if (viewModel.countedCompletions.add(item.id)) {
                // Only the first new completion in a session fires FirstDownloadComplete; the
                // countedCompletions set makes repeated Completed emits for one id harmless.
                viewModel.sessionCompletedDownloads++
                if (viewModel.sessionCompletedDownloads == 1) {
                    viewModel.fireUpgradeHook(
                        MainViewModel.UpgradeHookTrigger.FirstDownloadComplete,
                    )
                }
            }
        } else if (state is DownloadState.Error) {
            AmplitudeService.track("download_failed", mapOf(
                "site" to viewModel.extractDomain(item.url),
                "source" to item.source,
                "error" to state.message.take(100),
                "is_live" to item.isLive,
            ))
        }
        // The update prompt is emitted only when the message matches and isUpdateAvailable is
        // exactly true; a null answer counts as no.
        if (state is DownloadState.Error && YtDlpUpdater.isUpdateNeeded(state.message) && YtDlpUpdater.isUpdateAvailable() == true) {
            viewModel._downloadError.emit(
                MainViewModel.DownloadError.YtDlpUpdateNeeded(
                    state.message,
                    item.url,
                    item.fileName,
                    item.referer,
                ),
            )
        }
        // Auto-retry failed non-live downloads unless the error is permanent;
        // the retry cap is enforced by canRetry.
        if (state is DownloadState.Error && viewModel._autoRetryEnabled.value && !item.isLive
            && !(state.code?.isPermanent() ?: false)) {
            // The retry check reads the live list entry, not the captured item; if the entry is
            // gone, no retry happens.
            val currentItem = viewModel._downloads.value.find { it.id == item.id }
            if (currentItem?.canRetry == true) {
                // This wait suspends the collector for two seconds before retryDownload, so the
                // failed flow's collection ends only after the retry has been requested.
                delay(2000L)
                viewModel.retryDownload(item.id)
            }
        }
    }
}
