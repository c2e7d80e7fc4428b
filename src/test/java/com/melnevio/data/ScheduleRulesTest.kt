/*
 * Exercises the pure scheduling rules. computeDueActions turns schedules plus the states of their
 * linked downloads into actions at a given time, and reconcileSchedulesOnLoad corrects statuses
 * after a restart. validateSchedule checks a new entry, and nextScheduleCheckDelayMs picks when to
 * look again. Every case starts from one pending schedule at start and passes the current time
 * explicitly, so the limits around SCHEDULE_GRACE_MS and the stop time can be hit to the
 * millisecond.
 */
package com.melnevio.data

import com.melnevio.data.ScheduleAction.Fire
import com.melnevio.data.ScheduleAction.MarkCompleted
import com.melnevio.data.ScheduleAction.MarkFailed
import com.melnevio.data.ScheduleAction.MarkMissed
import com.melnevio.data.ScheduleAction.RetryItem
import com.melnevio.data.ScheduleAction.Stop
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ScheduleRulesTest {

    /**
     * A fixed absolute time; every instant below is written as an offset from it.
     */
    private val start = 1_000_000L
    private fun pending(stopAt: Long? = null) =
        ScheduledRecording("s", "https://example.test/live", startAtEpochMs = start, stopAtEpochMs = stopAt, createdAtEpochMs = 0L)

    @Test
    fun `a pending schedule fires inside its grace window and is missed after it`() {
        val s = pending()
        // One millisecond early gives no action. Exactly start + SCHEDULE_GRACE_MS still fires, so
        // the grace bound is inclusive, and one millisecond later the schedule is missed.
        assertEquals(emptyList<ScheduleAction>(), computeDueActions(listOf(s), emptyMap(), start - 1))
        assertEquals(listOf(Fire("s")), computeDueActions(listOf(s), emptyMap(), start + SCHEDULE_GRACE_MS))
        assertEquals(listOf(MarkMissed("s")), computeDueActions(listOf(s), emptyMap(), start + SCHEDULE_GRACE_MS + 1))
        // an open stop time keeps a late start allowed
        val late = start + SCHEDULE_GRACE_MS + 60_000L
        // The stop time is one millisecond after this late start, so the start still comes before
        // the stop and the schedule fires a full minute past grace.
        assertEquals(listOf(Fire("s")), computeDueActions(listOf(pending(stopAt = late + 1)), emptyMap(), late))
    }

    @Test
    fun `loading agrees with firing at the grace deadline and fails interrupted recordings`() {
        val deadline = start + SCHEDULE_GRACE_MS
        // Reconciling at the deadline keeps the schedule PENDING, and one millisecond later marks
        // it MISSED. This is the same cut-off that firing uses, so a restart does not decide
        // differently from a live check.
        assertEquals(ScheduleStatus.PENDING, reconcileSchedulesOnLoad(listOf(pending()), deadline).single().status)
        assertEquals(ScheduleStatus.MISSED, reconcileSchedulesOnLoad(listOf(pending()), deadline + 1).single().status)

        // A schedule saved as RUNNING is loaded as FAILED with a fixed reason string.
        val running = pending().copy(status = ScheduleStatus.RUNNING)
        val failed = reconcileSchedulesOnLoad(listOf(running), start).single()
        assertEquals(ScheduleStatus.FAILED, failed.status)
        assertEquals("앱 종료로 녹화 중단", failed.failReason)
    }

    @Test
    fun `a running schedule follows its linked download`() {
        val r = pending(stopAt = start + 10_000L).copy(status = ScheduleStatus.RUNNING, linkedDownloadId = "d")
        // Maps the one schedule id to the given linked state and returns the single action, or
        // null when there is none.
        fun act(state: LinkedState, now: Long, s: ScheduledRecording = r) =
            computeDueActions(listOf(s), mapOf("s" to state), now).singleOrNull()

        // The stop time is start + 10 000. At 9 999 nothing happens, and at 10 000 a Stop names
        // both the schedule and its download.
        assertNull(act(LinkedState.RECORDING, start + 9_999L))
        assertEquals(Stop("s", "d"), act(LinkedState.RECORDING, start + 10_000L))
        assertEquals(MarkCompleted("s"), act(LinkedState.COMPLETED, start))
        // error before any recording: retry now, wait for the interval, give up when retries run out
        assertEquals(RetryItem("s", "d"), act(LinkedState.ERROR, start))
        // An attempt made at start is not repeated 1 000 ms later, because the retry interval has
        // not yet passed.
        assertNull(act(LinkedState.ERROR, start + 1_000L, r.copy(lastAttemptAtEpochMs = start)))
        // Reaching MAX_SCHEDULE_START_RETRIES, or having already seen the recording run, turns the
        // error into MarkFailed. Only the class of the action is compared.
        assertEquals(MarkFailed::class, act(LinkedState.ERROR, start, r.copy(retryCount = MAX_SCHEDULE_START_RETRIES))!!::class)
        assertEquals(MarkFailed::class, act(LinkedState.ERROR, start, r.copy(recordingObserved = true))!!::class)
    }

    @Test
    fun `validation rejects bad input and duplicates`() {
        val now = 0L
        fun v(url: String, startAt: Long, stopAt: Long? = null, existing: List<ScheduledRecording> = emptyList()) =
            validateSchedule(url, startAt, stopAt, now, existing)
        // A start exactly SCHEDULE_MIN_LEAD_MS after now, with a length of exactly
        // MAX_SCHEDULE_DURATION_MS, passes, so both limits are inclusive.
        assertNull(v("https://example.test/live", SCHEDULE_MIN_LEAD_MS, SCHEDULE_MIN_LEAD_MS + MAX_SCHEDULE_DURATION_MS))
        assertEquals(ScheduleValidationError.EMPTY_URL, v(" ", start))
        assertEquals(ScheduleValidationError.START_IN_PAST, v("u", SCHEDULE_MIN_LEAD_MS - 1))
        assertEquals(ScheduleValidationError.STOP_BEFORE_START, v("u", start, start))
        assertEquals(ScheduleValidationError.DURATION_TOO_LONG, v("u", start, start + MAX_SCHEDULE_DURATION_MS + 1))
        // A pending schedule for the same URL counts as a duplicate, but a MISSED one does not.
        assertEquals(ScheduleValidationError.DUPLICATE, v("https://example.test/live", start, existing = listOf(pending())))
        assertNull(v("https://example.test/live", start, existing = listOf(pending().copy(status = ScheduleStatus.MISSED))))
    }

    @Test
    fun `the manager wakes just after the next start or stop, at most one tick away`() {
        // Five seconds before start, the delay is those 5 000 ms plus SCHEDULE_ON_TIME_MARGIN_MS,
        // so the check wakes just after start. A minute before start, or once start has passed,
        // the delay is SCHEDULE_TICK_MS.
        assertEquals(5_000L + SCHEDULE_ON_TIME_MARGIN_MS, nextScheduleCheckDelayMs(listOf(pending()), start - 5_000L))
        assertEquals(SCHEDULE_TICK_MS, nextScheduleCheckDelayMs(listOf(pending()), start - 60_000L))
        assertEquals(SCHEDULE_TICK_MS, nextScheduleCheckDelayMs(listOf(pending()), start + 1))
    }
}
