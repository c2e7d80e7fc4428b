package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.license.LicenseManager
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    private val licenseManager: LicenseManager,
    private val scope: CoroutineScope,
    private val analytics: (String, Map<String, Any?>) -> Unit,
) {

    private val downloaders = mutableMapOf<String, Downloader>()

    // 다운로드 id별 실행 중인 Job
    internal val downloadJobs = mutableMapOf<String, Job>()

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    // 라이브 스트림 주기적 진행률 ticker: elapsed UI 매초 갱신용
    private val liveTickers = mutableMapOf<String, Job>()
    private val _downloadDir = MutableStateFlow("")

    // 재시도 진행 중인 id (중복 재시도 방지)
    private val retryingIds = Collections.synchronizedSet(mutableSetOf<String>())

    private fun startLiveTicker(id: String) {
        // Cancel any earlier ticker for this id so that only one loop ever updates its elapsed
        // time.
        liveTickers[id]?.cancel()
        liveTickers[id] = scope.launch {
            val startMs = System.currentTimeMillis()
            // 한 번 live로 확인되면 이후에도 elapsed 갱신 유지
            var sawLive = false
            while (isActive) {
                // The ticker ends on its own once the item is gone from the list.
                val currentItem = _downloads.value.find { it.id == id } ?: break
                val currentState = currentItem.state
                if (currentState is DownloadState.Completed || currentState is DownloadState.Error) break

                val elapsedSec = (System.currentTimeMillis() - startMs) / 1000L

                // 안전 자동 종료 조건
                val stopByTime = elapsedSec >= 6 * 60 * 60
                // If the free space cannot be read, Long.MAX_VALUE is used, so a failed check
                // never triggers the disk stop.
                val freeBytes = runCatching { File(_downloadDir.value).usableSpace }.getOrDefault(Long.MAX_VALUE)
                // The threshold is 2 * 1024^3 = 2147483648 bytes.
                val stopByDisk = freeBytes < 2L * 1024 * 1024 * 1024  // 2GB 미만

                if (stopByTime || stopByDisk) {
                    val reason = if (stopByDisk) "저디스크" else "최대 녹화시간(6h)"
                    DebugLog.log("MainViewModel", "live auto-stop id=$id reason=$reason elapsed=${elapsedSec}s — 녹화분 저장")
                    // This cancels the downloader instead of setting a terminal state here, and
                    // the ticker exits right after.
                    downloaders[id]?.cancel()
                    break
                }

                // elapsed 갱신: live 다운로드가 확인된 뒤부터
                if ((currentState as? DownloadState.Downloading)?.isLive == true) {
                    sawLive = true
                }
                // Once live has been seen, every later non-terminal state, such as Preparing, is
                // overwritten with a live Downloading state that carries an empty progress text.
                if (sawLive) {
                    _downloads.update { list ->
                        list.map {
                            if (it.id == id && it.state !is DownloadState.Completed && it.state !is DownloadState.Error) {
                                it.copy(
                                    state = DownloadState.Downloading(
                                        0f,
                                        "",
                                        "",
                                        it.fileName,
                                        true,
                                        elapsedSec,
                                    )
                                )
                            } else it
                        }
                    }
                }

                delay(1_000L)
            }
            // The loop removes its own entry on a normal exit, so updateDownloadState can start a
            // new ticker for the same id later.
            liveTickers.remove(id)
        }
    }

    private fun stopLiveTicker(id: String) {
        liveTickers.remove(id)?.cancel()
    }

    internal fun updateDownloadState(id: String, state: DownloadState) {
        // live 다운로드 시작 시 ticker 시작
        if (
            state is DownloadState.Downloading &&
            state.isLive &&
            !liveTickers.containsKey(id)
        ) {
            // Start only when no ticker exists, since repeated live Downloading updates arrive for
            // the same id.
            startLiveTicker(id)
        }

        _downloads.update { list ->
            list.map {
                if (it.id == id) {
                    // 첫 Downloading 상태 수신 시 fileName 자동 기록
                    val fileName = if (it.fileName == null && state is DownloadState.Downloading) {
                        state.fileName
                    } else {
                        it.fileName
                    }
                    it.copy(fileName = fileName, state = state)
                } else {
                    it
                }
            }
        }

        // Completed and Error are the terminal states, and both release the ticker, the downloader
        // and the job entry for this id.
        if (state is DownloadState.Completed) {
            stopLiveTicker(id)
            downloaders.remove(id)
            downloadJobs.remove(id)
        }

        if (state is DownloadState.Error) {
            stopLiveTicker(id)
            downloaders.remove(id)
            downloadJobs.remove(id)
        }
    }

    fun retryDownload(id: String) {
        val item = _downloads.value.find { it.id == id } ?: return
        if (item.state !is DownloadState.Error) return
        if (item.source == "merge") return
        // add returns false while a retry for this id is in flight, so duplicate taps are dropped
        // until the finally block removes the id.
        if (!retryingIds.add(id)) return

        val isPro = licenseManager.licenseState.value.isPro
        // This path runs synchronously, so the id is released as soon as the job has been started.
        if (shouldSkipTrialGateForRetry(isPro, item)) {
            try {
                retryDownloadJob(id)
            } finally {
                retryingIds.remove(id)
            }
            return
        }

        scope.launch {
            try {
                // The item may have been removed before this coroutine ran, and then nothing is
                // retried.
                if (_downloads.value.none { it.id == id }) return@launch
                when (val result = runTrialGate(item.source, suppressUiError = false, recordTrial = true)) {
                    is TrialGateResult.Denied -> {
                        analytics("retry_blocked", mapOf("download_id" to id, "reason" to result.blocked.reason))
                    }
                    is TrialGateResult.Passed -> {
                        _downloads.update { list ->
                            list.map { if (it.id == id) it.copy(retryRequested = true) else it }
                        }
                        retryDownloadJob(id)
                    }
                }
            } finally {
                retryingIds.remove(id)
            }
        }
    }

    private fun retryDownloadJob(id: String) {
        // 상태를 Preparing으로 변경하고 retryCount 누적, source 유지
        _downloads.update { list ->
            list.map {
                if (it.id == id) {
                    it.copy(
                        state = DownloadState.Preparing,
                        retryCount = it.retryCount + 1,
                    )
                } else {
                    it
                }
            }
        }

        // Read the item again after the update so startDownloadJob sees the Preparing state and
        // the incremented retryCount.
        val item = _downloads.value.find { it.id == id } ?: return
        startDownloadJob(item)
    }

    companion object

}
