/*
 * Checks hasWorkInProgress, the test that decides whether closing the window is held back, over
 * downloads, watched channels and scheduled recordings. Small builders fill every other field with
 * fixed values, so only the state or status under test changes. Each holding case passes a
 * one-element list for one kind and empty lists for the other two, so a true result can only come
 * from that kind.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CloseGuardTest {

    /**
     * Id, URL and the null fields are fixed, so each call differs from the others only in its
     * state.
     */
    private fun download(state: DownloadState) = DownloadItem("d", "https://127.0.0.1/v.mp4", null, null, state = state)
    private fun watch(status: WatchStatus) = WatchedChannel("w", "https://127.0.0.1/ch", 60_000, 0, status, createdAtEpochMs = 0)
    private fun schedule(status: ScheduleStatus) = ScheduledRecording("s", "https://127.0.0.1/live", startAtEpochMs = 0, status = status, createdAtEpochMs = 0)

    @Test
    fun `running downloads, watched channels and pending schedules hold the close`() {
        // The message "$it" names the failing state in the assertion output, which the loop would
        // otherwise hide.
        listOf(DownloadState.Preparing, DownloadState.Downloading(10f), DownloadState.Converting(0f), DownloadState.Merging(0.5f))
            .forEach { assertTrue(hasWorkInProgress(listOf(download(it)), emptyList(), emptyList()), "$it") }
        listOf(WatchStatus.WATCHING, WatchStatus.RECORDING)
            .forEach { assertTrue(hasWorkInProgress(emptyList(), listOf(watch(it)), emptyList()), "$it") }
        listOf(ScheduleStatus.PENDING, ScheduleStatus.RUNNING)
            .forEach { assertTrue(hasWorkInProgress(emptyList(), emptyList(), listOf(schedule(it))), "$it") }
    }

    @Test
    fun `idle, finished, paused and past work lets the window close`() {
        // Idle and finished states of all three kinds go in together, so one false result shows
        // that none of them counts as work.
        val downloads = listOf(DownloadState.Idle, DownloadState.Completed("/tmp/v.mp4"), DownloadState.Error("failed")).map(::download)
        val watches = listOf(WatchStatus.PAUSED, WatchStatus.GAVE_UP).map(::watch)
        val schedules = listOf(ScheduleStatus.COMPLETED, ScheduleStatus.MISSED, ScheduleStatus.CANCELED, ScheduleStatus.FAILED).map(::schedule)
        assertFalse(hasWorkInProgress(downloads, watches, schedules))
        // Empty input for all three kinds also lets the window close.
        assertFalse(hasWorkInProgress(emptyList(), emptyList(), emptyList()))
    }
}
