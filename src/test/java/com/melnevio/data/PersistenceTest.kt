/*
 * Saves downloads, schedules and watched channels through their persistence objects into a JUnit
 * temporary folder, then loads them back from that folder. Completed and failed records must come
 * back equal field for field. A download saved while running is rewritten on load into an error.
 * The last case shows that loading from a folder that does not exist gives an empty list rather
 * than failing.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PersistenceTest {

    /**
     * JUnit injects a fresh folder for each test, so a store written by one test is never seen by
     * another.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `downloads are saved and loaded back`() {
        val done = DownloadItem("a", "https://example.test/a", "a.mp4", null,
            state = DownloadState.Completed("/videos/a.mp4", 0.9), createdAtEpochMs = 5L)
        // The error carries a message, a detail, a code and a retry count of 2, so the equality
        // check covers all of them.
        val failed = DownloadItem("b", "https://example.test/b", null, "https://example.test/",
            state = DownloadState.Error("boom", "detail", DownloadErrorCode.DISK_FULL), retryCount = 2)
        DownloadPersistence.save(listOf(done, failed), dir)

        assertEquals(listOf(done, failed), DownloadPersistence.load(dir))
    }

    @Test
    fun `an unfinished download comes back as an interrupted error with its retries reset`() {
        val running = DownloadItem("c", "https://example.test/c", null, null,
            state = DownloadState.Preparing, retryCount = 2)
        // This has the same running state but the source "merge". On load it becomes MERGE_FAILED
        // and keeps its retry count of 2, while the plain one becomes INTERRUPTED_RESTART with its
        // retries reset to 0.
        val merging = running.copy(id = "m", source = "merge")
        DownloadPersistence.save(listOf(running, merging), dir)

        // Destructuring relies on load returning the items in the order they were saved.
        val (c, m) = DownloadPersistence.load(dir)
        assertEquals(DownloadErrorCode.INTERRUPTED_RESTART, (c.state as DownloadState.Error).code)
        assertEquals(0, c.retryCount)
        assertEquals(DownloadErrorCode.MERGE_FAILED, (m.state as DownloadState.Error).code)
        assertEquals(2, m.retryCount)
    }

    @Test
    fun `schedules are saved and loaded back`() {
        val s = ScheduledRecording("s1", "https://example.test/live", title = "t", startAtEpochMs = 1_000L,
            stopAtEpochMs = 2_000L, status = ScheduleStatus.FAILED, createdAtEpochMs = 10L,
            retryCount = 3, failReason = "why")
        SchedulePersistence.save(listOf(s), dir)

        assertEquals(listOf(s), SchedulePersistence.load(dir))
    }

    @Test
    fun `watches are saved and loaded back`() {
        // The optional fields are filled too (linked download, part count, last probe, recorded
        // parts), so a field dropped by save or load breaks the equality.
        val w = WatchedChannel("w1", "https://example.test/ch", 120_000L, 5, status = WatchStatus.RECORDING,
            createdAtEpochMs = 7L, linkedDownloadId = "d", partCount = 2, lastProbe = LiveProbeStatus.LIVE,
            lastCheckAtEpochMs = 9L, recordedParts = listOf(RecordedPart("/v/p1.mp4", 8L)))
        WatchPersistence.save(listOf(w), dir)

        assertEquals(listOf(w), WatchPersistence.load(dir))
    }

    @Test
    fun `a missing store loads as empty`() {
        assertEquals(emptyList<DownloadItem>(), DownloadPersistence.load(File(dir, "none")))
    }
}
