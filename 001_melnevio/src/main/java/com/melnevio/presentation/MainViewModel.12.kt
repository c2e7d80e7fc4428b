package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.LinkedState
import com.melnevio.data.ScheduleAction
import com.melnevio.data.computeDueActions
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel {

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())

    // Snapshots the schedules together with the state of their linked
    // downloads and runs every action that is due at `nowMs`. Does nothing
    // while no schedule is PENDING or RUNNING.
    private suspend fun tickSchedules(nowMs: Long) {
        // The live-download check further down can write to _schedules, so later reads of
        // _schedules.value may differ from this snapshot; computeDueActions only ever sees this
        // one.
        val snapshot = _schedules.value
        if (snapshot.none { it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING }) return
        // Builds one entry per schedule id; if two schedules shared an id, the later one's state
        // would replace the earlier one's in the map.
        val linked = snapshot.associate { s -> s.id to linkedStateOf(s) }
        computeDueActions(snapshot, linked, nowMs).forEach { action ->
            executeScheduleAction(action, nowMs)
        }
    }

    private fun linkedStateOf(s: ScheduledRecording): LinkedState {
        val linkedId = s.linkedDownloadId ?: return LinkedState.NONE
        // A schedule that still holds a download id whose item is no longer in _downloads reports
        // GONE, which is distinct from NONE (no id ever linked).
        val item = _downloads.value.firstOrNull { it.id == linkedId } ?: return LinkedState.GONE
        return when (val state = item.state) {
            is DownloadState.Downloading -> if (state.isLive()) {
                    // The first time the linked download is seen live, the
                    // schedule is marked as observed.
                    if (!s.recordingObserved) {
                        // This write happens while the snapshot is being built, so the
                        // computeDueActions call for this tick still sees recordingObserved as
                        // false.
                        _schedules.update { list ->
                            list.map { sch ->
                                if (sch.id != s.id) return@map sch
                                sch.copy(recordingObserved = true)
                            }
                        }
                    }
                    LinkedState.RECORDING
                } else {
                    LinkedState.ACTIVE
                }
            is DownloadState.Completed -> LinkedState.COMPLETED
            is DownloadState.Error -> LinkedState.ERROR
            else -> LinkedState.ACTIVE
        }
    }

    private suspend fun executeScheduleAction(action: ScheduleAction, nowMs: Long) {
        when (action) {
            is ScheduleAction.Fire -> fireSchedule(
                scheduleId = action.scheduleId,
                nowMs = nowMs,
            )
            is ScheduleAction.RetryItem -> {
                // The count is bumped before the retry starts, so the retry_count read just below
                // is the new value: a schedule at 2 reports 3.
                bumpRetry(action.scheduleId, nowMs)
                retryDownload(action.downloadId)
                AmplitudeService.track("schedule_fired", mapOf(
                    "schedule_id" to action.scheduleId,
                    "retry_count" to (_schedules.value.firstOrNull { it.id == action.scheduleId }?.retryCount ?: 0),
                ))
            }
            is ScheduleAction.Stop -> {
                // Cancels the linked download when the schedule's time is up.
                cancelDownload(action.downloadId)
                // The Stop event is tracked right after cancelDownload returns; the schedule's own
                // status is not touched here.
                AmplitudeService.track("schedule_stopped_at_time", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkMissed -> {
                // Every Mark* branch rewrites only the schedule whose id matches and leaves the
                // rest of the list unchanged; an id with no match changes nothing but still sends
                // the event.
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.MISSED)
                    }
                }
                AmplitudeService.track("schedule_missed", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkCompleted -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.COMPLETED)
                    }
                }
                AmplitudeService.track("schedule_completed", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkCanceled -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        s.copy(status = ScheduleStatus.CANCELED)
                    }
                }
                AmplitudeService.track("schedule_canceled", mapOf(
                    "schedule_id" to action.scheduleId,
                ))
            }
            is ScheduleAction.MarkFailed -> {
                _schedules.update { list ->
                    list.map { s ->
                        if (s.id != action.scheduleId) return@map s
                        // The reason is stored on the schedule and also sent as the event's
                        // "reason" property.
                        s.copy(
                            status = ScheduleStatus.FAILED,
                            error = action.reason,
                        )
                    }
                }
                AmplitudeService.track("schedule_failed", mapOf(
                    "schedule_id" to action.scheduleId,
                    "reason" to action.reason,
                ))
            }
        }
    }

    /**
     * Stamps lastRetryAtMs with the tick time passed in rather than reading a clock, so every
     * action in one tick shares the same time.
     */
    private fun bumpRetry(scheduleId: String, nowMs: Long) {
        _schedules.update { list ->
            list.map { s ->
                if (s.id != scheduleId) return@map s
                s.copy(
                    retryCount = s.retryCount + 1,
                    lastRetryAtMs = nowMs,
                )
            }
        }
    }
}
