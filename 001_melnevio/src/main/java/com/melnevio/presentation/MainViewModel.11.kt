package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.MediaMerger
import com.melnevio.data.ScheduleValidationError
import com.melnevio.data.nextScheduleCheckDelayMs
import com.melnevio.data.nextWatchTickDelayMs
import com.melnevio.data.pauseWatch
import com.melnevio.data.validateSchedule
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    private val scope: CoroutineScope,
    private val currentTimeMs: () -> Long = { System.currentTimeMillis() }
) {
    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    private val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())

    // These two maps are plain, not concurrent, unlike the merger map and recheck set below.
    private val downloaders = mutableMapOf<String, Downloader>()
    private val downloadJobs = mutableMapOf<String, Job>()
    private val mergers = ConcurrentHashMap<String, MediaMerger>()
    private val resumeRecheckWatchIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun cancelDownload(id: String) {
        // Pause any watch session that is recording into this download
        _watches.update { list ->
            list.map { if (it.status == WatchStatus.RECORDING && it.linkedDownloadId == id) pauseWatch(it) else it }
        }
        val target = _downloads.value.firstOrNull { it.id == id }
        // The merger is removed before cancel, so a second cancel call finds nothing and does not
        // cancel it twice.
        mergers.remove(id)?.cancel()
        // Live downloads are torn down here and marked canceled at once; for other downloads only
        // the downloader is told to cancel, and its own job reports the final state.
        if (requiresImmediateJobCancel(target?.isLive ?: false)) {
            stopLiveTicker(id)
            downloaders[id]?.cancel()
            downloadJobs[id]?.cancel()
            downloaders.remove(id)
            downloadJobs.remove(id)
            _downloads.update { list ->
                list.map { item ->
                    if (item.id == id) {
                        item.copy(state = DownloadState.Error(message = "취소됨", errorCode = DownloadErrorCode.CANCELED))
                    } else item
                }
            }
        } else {
            downloaders[id]?.cancel()
        }
    }

    fun removeDownload(id: String) {
        // Cancel runs only while a downloader or merger still exists; a finished or failed item is
        // just dropped from the list.
        if (downloaders.containsKey(id) || mergers.containsKey(id)) {
            cancelDownload(id)
        }
        _downloads.update { list -> list.filter { it.id != id } }
    }

    // ── 예약 녹화 API ────────────────────────────────────────

    fun addSchedule(url: String, title: String?, referer: String?, startAtMs: Long, stopAtMs: Long?): ScheduleValidationError? {
        val nowMs = System.currentTimeMillis()
        // Validation sees the current schedule list, so a new schedule is checked against existing
        // ones before it is appended.
        val error = validateSchedule(url, startAtMs, stopAtMs, nowMs, _schedules.value)
        if (error != null) return error
        val schedule = ScheduledRecording(
            id = UUID.randomUUID().toString(),
            url = url,
            title = title,
            referer = referer,
            startAtMs = startAtMs,
            stopAtMs = stopAtMs,
            createdAtMs = nowMs
        )
        _schedules.update { list -> list + schedule }
        // Lead time is in whole minutes, truncated: a start 150,000 ms ahead reports 2.
        AmplitudeService.track("schedule_created", mapOf("has_stop" to (stopAtMs != null), "lead_time_min" to (startAtMs - nowMs) / 60_000L))
        return null
    }

    fun cancelSchedule(id: String) {
        val schedule = _schedules.value.firstOrNull { it.id == id } ?: return
        when (schedule.status) {
            ScheduleStatus.PENDING -> {
                _schedules.update { list ->
                    list.map { if (it.id == id) it.copy(status = ScheduleStatus.CANCELED) else it }
                }
                AmplitudeService.track("schedule_canceled", mapOf("schedule_id" to id))
            }
            ScheduleStatus.RUNNING -> {
                val dlId = schedule.linkedDownloadId
                // A running schedule with a linked download is canceled through that download; its
                // schedule status is not changed here.
                if (dlId != null) cancelDownload(dlId)
                else {
                    _schedules.update { list ->
                        list.map { if (it.id == id) it.copy(status = ScheduleStatus.CANCELED) else it }
                    }
                    AmplitudeService.track("schedule_canceled", mapOf("schedule_id" to id))
                }
            }
            else -> {}
        }
    }

    fun removeSchedule(id: String) {
        _schedules.update { list ->
            list.filter { it.id != id || it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING }
        }
    }

    // ── 내부 스케줄 틱커 ─────────────────────────────────────────────────

    private fun startScheduleTicker() {
        // 예약·감시 틱커: 다음 확인 시각까지 대기하며 반복
        scope.launch {
            while (isActive) {
                tickSchedules(System.currentTimeMillis())
                tickWatches(currentTimeMs())
                val nextScheduleInMs = nextScheduleCheckDelayMs(_schedules.value, System.currentTimeMillis())
                // The ticker wakes at the earlier of the next schedule check and the next watch
                // tick; a pending resume recheck is passed in so the watch delay can account for
                // it.
                delay(nextWatchTickDelayMs(_watches.value, resumeRecheckWatchIds.isNotEmpty(), nextScheduleInMs))
            }
        }
        // 유휴 세션 정리 (20초마다)
        scope.launch {
            while (isActive) {
                finalizeIdleWatchSessions()
                trimWatchRecordings()
                delay(20_000L)
            }
        }
    }

}
