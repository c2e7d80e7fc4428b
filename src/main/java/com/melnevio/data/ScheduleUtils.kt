package com.melnevio.data

import com.melnevio.data.ScheduleAction.Fire
import com.melnevio.data.ScheduleAction.MarkCanceled
import com.melnevio.data.ScheduleAction.MarkCompleted
import com.melnevio.data.ScheduleAction.MarkFailed
import com.melnevio.data.ScheduleAction.MarkMissed
import com.melnevio.data.ScheduleAction.RetryItem
import com.melnevio.data.ScheduleAction.Stop
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording

/** 예약 매니저 점검 주기 상한(ms). */
const val SCHEDULE_TICK_MS = 20_000L

/** 시작/정지 시각 직후에 깨어나도록 더하는 여유(ms). */
const val SCHEDULE_ON_TIME_MARGIN_MS = 200L

/** 'PENDING' 시작시각 도달 후 이 유예 창 안이면 뒤늦게 발동, 넘으면 시간창이 열려 있지 않은 한 놓침. */
const val SCHEDULE_GRACE_MS = 5 * 60_000L

/** 예약 시작 시각이 현재로부터 최소한 떨어져 있어야 하는 시간(ms). */
const val SCHEDULE_MIN_LEAD_MS = 60_000L

/** 실시간 스트림 발동 재시도 간격(ms). */
const val SCHEDULE_RETRY_INTERVAL_MS = 60_000L

/** 실시간 스트림 발동 재시도 최대 횟수(≈15분). 이만큼 시도해도 못 잡으면 실패 처리. */
const val MAX_SCHEDULE_START_RETRIES = 15

/** 예약 길이 상한(6시간). 이보다 긴 예약은 검증에서 거부한다. */
const val MAX_SCHEDULE_DURATION_MS = 6L * 60L * 60L * 1000L

private const val RETRY_EXHAUSTED_REASON = "시작 실패 (재시도 ${MAX_SCHEDULE_START_RETRIES}회 소진)"
private const val RECORDING_ERROR_REASON = "녹화 중 오류"

/** 예약 매니저를 동적 간격으로 깨우기 위한 슬립 시간. 다음 시작/정지 시각까지 남은 시간(+여유)을 틱 상한으로 잘라 반환한다(이벤트가 없으면 틱 상한). */
fun nextScheduleCheckDelayMs(schedules: List<ScheduledRecording>, nowMs: Long): Long {
    // Terminal statuses and events already in the past are dropped, so a PENDING schedule whose
    // start has passed (still inside its grace window) leaves the delay at the full tick.
    val nextEvent = schedules.mapNotNull { s ->
        when (s.status) {
            ScheduleStatus.PENDING -> s.startAtEpochMs      // 곧 시작 발동
            ScheduleStatus.RUNNING -> s.stopAtEpochMs      // 시간창 오픈형은 정지 없음 → 유발 않음
            else -> null                                    // 종료 상태는 더 이상 발동하지 않음
        }
    }.filter { it > nowMs }.minOrNull()
    // Example: an event 5,000 ms away gives 5,200 ms; one 60,000 ms away is capped at 20,000 ms,
    // so the manager re-checks at least every tick.
    return if (nextEvent != null) (nextEvent - nowMs + SCHEDULE_ON_TIME_MARGIN_MS).coerceAtMost(SCHEDULE_TICK_MS)
    else SCHEDULE_TICK_MS
}

/**
 * 예약 입력 유효성 검증. 문제 없으면 null, 있으면 사유를 반환한다.
 * - 빈 URL
 * - 시작 시각이 현재로부터 최소 선행 시간보다 이전
 * - 종료 시각이 있으나 시작 시각보다 이전/같음
 * - [stopAtMs] 생략 = 시간창 오픈형(무기한). 전달하면 [startAtMs] 이후, 6시간 이내여야 함
 * - 활성(PENDING/RUNNING) 예약과 같은 URL이 이미 존재(중복)
 */
fun validateSchedule(
    url: String,
    startAtMs: Long,
    stopAtMs: Long?,
    nowMs: Long,
    existing: List<ScheduledRecording>,
): ScheduleValidationError? = when {
    url.isBlank() ->
        ScheduleValidationError.EMPTY_URL
    // Equality with now plus the lead passes: a start exactly 60,000 ms ahead is accepted.
    startAtMs < nowMs + SCHEDULE_MIN_LEAD_MS ->
        ScheduleValidationError.START_IN_PAST
    stopAtMs != null && stopAtMs <= startAtMs ->
        ScheduleValidationError.STOP_BEFORE_START
    // Exactly six hours is allowed; only a longer span is rejected.
    stopAtMs != null && stopAtMs - startAtMs > MAX_SCHEDULE_DURATION_MS ->
        ScheduleValidationError.DURATION_TOO_LONG
    // The URL is compared exactly, so differing case or trailing spaces count as distinct;
    // finished schedules with the same URL never block a new one.
    existing.any { it.url == url && (it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING) } ->
        ScheduleValidationError.DUPLICATE
    else -> null
}

/** PENDING/RUNNING 예약마다 이번 틱에 할 동작을 모은다. 링크된 다운로드 상태가 없으면 NONE 으로 본다. */
fun computeDueActions(
    schedules: List<ScheduledRecording>,
    linkedStates: Map<String, LinkedState>,
    nowMs: Long,
): List<ScheduleAction> {
    val actions = mutableListOf<ScheduleAction>()
    for (s in schedules) when (s.status) {
        ScheduleStatus.PENDING -> computePendingAction(s, nowMs)?.let { actions.add(it) }
        ScheduleStatus.RUNNING -> {
            val linked = linkedStates[s.id] ?: LinkedState.NONE
            computeRunningAction(s, linked, nowMs)?.let { actions.add(it) }
        }
        else -> Unit   // 종료 상태는 더 이상 발동하지 않음
    }
    return actions
}

private fun computePendingAction(s: ScheduledRecording, nowMs: Long): ScheduleAction? {
    val graceDeadline = s.startAtEpochMs + SCHEDULE_GRACE_MS
    val stopAt = s.stopAtEpochMs
    // A set stop time keeps a late start allowed past the grace window until that stop is reached.
    val windowOpen = stopAt != null && nowMs < stopAt   // 오픈형(null)은 유예창이 지나면 닫힌 것으로 본다
    return when {
        nowMs < s.startAtEpochMs -> null                     // 아직 시작 전 - 대기
        // Example: started 4 minutes ago with no stop gives Fire; 6 minutes ago with no stop gives
        // MarkMissed; 6 minutes ago with a stop 10 minutes ahead still gives Fire.
        nowMs <= graceDeadline || windowOpen -> Fire(s.id)   // 발동 - 유예창 안 또는 시간창 열림
        else -> MarkMissed(s.id)                             // 유예창도 시간창도 지남 - 놓침
    }
}

private fun computeRunningAction(s: ScheduledRecording, linked: LinkedState, nowMs: Long): ScheduleAction? {
    val dlId = s.linkedDownloadId
    return when (linked) {
        LinkedState.RECORDING ->
            // 오픈형(null)은 정지 안 함. 설정형만 stopAt 도달 시 정지
            if (s.stopAtEpochMs != null && nowMs >= s.stopAtEpochMs && dlId != null) {
                Stop(s.id, dlId)
            } else {
                null
            }
        LinkedState.ACTIVE -> null   // 아직 녹화 전 - 대기
        LinkedState.COMPLETED -> MarkCompleted(s.id)
        LinkedState.GONE -> MarkCanceled(s.id)
        LinkedState.ERROR ->
            // 이미 녹화가 관찰된 뒤의 오류는 재시도하지 않고 녹화 오류로 처리한다.
            if (s.recordingObserved) {
                MarkFailed(s.id, RECORDING_ERROR_REASON)
            } else {
                when (retryDecision(s, nowMs)) {
                    RetryDecision.EXHAUSTED -> MarkFailed(s.id, RETRY_EXHAUSTED_REASON)
                    RetryDecision.WAITING -> null
                    // Retrying needs the existing download id; without it the schedule is failed
                    // with the exhausted reason.
                    RetryDecision.RETRY_NOW -> if (dlId != null) RetryItem(s.id, dlId) else MarkFailed(s.id, RETRY_EXHAUSTED_REASON)
                }
            }
        LinkedState.NONE ->
            when (retryDecision(s, nowMs)) {
                RetryDecision.EXHAUSTED -> MarkFailed(s.id, RETRY_EXHAUSTED_REASON)
                RetryDecision.WAITING -> null   // 재시도 간격 미충족 - 다음 틱 재평가
                // With no linked download state at all, a fresh Fire is issued instead of retrying
                // an item.
                RetryDecision.RETRY_NOW -> Fire(s.id)  // 새로 발동
            }
    }
}

private enum class RetryDecision { WAITING, RETRY_NOW, EXHAUSTED }

private fun retryDecision(s: ScheduledRecording, nowMs: Long): RetryDecision {
    // 시간창이 남았고 재시도 남음 + 인터벌 경과
    val windowOpen = s.stopAtEpochMs == null || nowMs < s.stopAtEpochMs   // 오픈형은 정지 없음
    // EXHAUSTED also covers a closed window, so reaching the stop time fails the schedule even
    // with retries left.
    val canRetry = windowOpen && s.retryCount < MAX_SCHEDULE_START_RETRIES
    return when {
        !canRetry -> RetryDecision.EXHAUSTED
        // A null last attempt counts as epoch zero, so the first retry is always immediate;
        // example: last attempt at 100,000 ms means WAITING until 160,000 ms.
        nowMs < (s.lastAttemptAtEpochMs ?: 0L) + SCHEDULE_RETRY_INTERVAL_MS -> RetryDecision.WAITING
        else -> RetryDecision.RETRY_NOW
    }
}

/** 로드 시 재구성: 앱이 꺼진 동안 RUNNING 이던 예약은 FAILED 로, 유예창과 시간창이 모두 지난 PENDING 예약은 MISSED 로 바꾼다. */
fun reconcileSchedulesOnLoad(loaded: List<ScheduledRecording>, nowMs: Long): List<ScheduledRecording> = loaded.map { s ->
    when (s.status) {
        ScheduleStatus.RUNNING ->
            // 앱 종료로 중단된 녹화
            s.copy(status = ScheduleStatus.FAILED, failReason = "앱 종료로 녹화 중단")
        ScheduleStatus.PENDING -> {
            val windowOpen = s.stopAtEpochMs != null && nowMs < s.stopAtEpochMs   // 오픈형(null)은 유예창 뒤엔 닫힌 것으로 본다
            // Must match the PENDING rule in computePendingAction so a schedule missed while the
            // app was off is not fired on load.
            val missed = nowMs > s.startAtEpochMs + SCHEDULE_GRACE_MS && !windowOpen
            if (missed) s.copy(status = ScheduleStatus.MISSED) else s
        }
        else -> s
    }
}
