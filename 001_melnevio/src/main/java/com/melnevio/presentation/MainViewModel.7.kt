package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.YtDlpUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val scope: CoroutineScope) {
    /**
     * Every non-Idle state set in updateYtDlpAndRetry is reset to Idle after a fixed delay.
     */
    sealed class YtDlpUpdateState {
        data object Idle : YtDlpUpdateState()
        data class Downloading(val progress: Float) : YtDlpUpdateState()
        data class Success(val oldVersion: String?, val newVersion: String?) : YtDlpUpdateState()
        data class Failed(val error: String) : YtDlpUpdateState()
    }

    sealed class StartOutcome {
        data class Started(
            val itemId: String,
            val trialRecorded: Boolean = false
        ) : StartOutcome()

        data class Blocked(
            val retryable: Boolean,
            val reason: String,
            val trialRecorded: Boolean = false
        ) : StartOutcome()
    }

    private val _ytDlpUpdateState = MutableStateFlow<YtDlpUpdateState>(YtDlpUpdateState.Idle)

    /**
     * yt-dlp를 업데이트하면서 진행률을 상태로 내보내고,
     * 성공 시 주어진 다운로드를 다시 시작한다.
     */
    fun updateYtDlpAndRetry(url: String, fileName: String?, referer: String?) {
        scope.launch {
            // Progress is set to 0 before the update starts, so the state shows Downloading even
            // if the progress callback never fires.
            _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(0f)
            val result = YtDlpUpdater.update { progress ->
                _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(progress)
            }
            if (result.success) {
                _ytDlpUpdateState.value = YtDlpUpdateState.Success(result.oldVersion, result.newVersion)
                AmplitudeService.track(
                    "ytdlp_updated",
                    mapOf(
                        "old_version" to result.oldVersion,
                        "new_version" to result.newVersion
                    )
                )
                // 500ms 후 재다운로드 시작
                delay(500)
                // startDownload launches its own coroutine and returns at once, so the 3-second
                // wait below runs from the retry's launch, not from its completion.
                startDownload(url, fileName, referer, source = "ytdlp_retry")
                // 3초 후 상태를 Idle로 되돌림
                delay(3000)
                _ytDlpUpdateState.value = YtDlpUpdateState.Idle
            } else {
                // A null error falls back to a fixed message, so Failed always carries non-null
                // text.
                val err = result.error ?: "알 수 없는 오류"
                _ytDlpUpdateState.value = YtDlpUpdateState.Failed(err)
                // A failure stays visible for 5 seconds, longer than the 3 seconds a success is
                // shown, before the state returns to Idle.
                delay(5000)
                _ytDlpUpdateState.value = YtDlpUpdateState.Idle
            }
        }
    }

    fun startDownload(
        url: String,
        fileName: String?,
        referer: String?,
        source: String = "manual",
        knownIsLive: Boolean? = null
    ) {
        // A blank URL is dropped silently: no coroutine is launched and no state changes.
        if (url.isBlank()) return
        scope.launch {
            tryStartDownload(
                url = url,
                fileName = fileName,
                referer = referer,
                source = source,
                knownIsLive = knownIsLive,
                recordTrial = true
            )
        }
    }

}
