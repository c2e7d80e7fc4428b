/*
 * Covers the rules for watched channels: splitting pasted text into URLs, planning a batch of
 * additions, updating a channel from a live probe, starting a recording and classifying probe
 * output. Every channel comes from one builder with the default interval and a fixed 3, so each
 * test sets only the URL, part count and miss count it depends on. Each rule is a function called
 * with an explicit time, and the tests inspect the copies it returns.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WatchRulesTest {

    private fun watch(url: String = "https://example.test/ch", partCount: Int = 0, missCount: Int = 0) =
        WatchedChannel("w", url, WATCH_DEFAULT_INTERVAL_MS, 3, createdAtEpochMs = 0L,
            partCount = partCount, missCount = missCount)

    @Test
    fun `a batch adds new pages once and counts duplicates and invalid links`() {
        // Two URLs run together on one line are split where the next one starts, and the repeated
        // URL appears once, in first-seen order.
        assertEquals(listOf("https://a.test/x", "https://b.test/y"), parseWatchUrls("https://a.test/x\nhttps://b.test/yhttps://a.test/x"))
        val urls = listOf("https://a.test/x", " https://a.test/x ", "https://b.test/y", "https://c.test/v.m3u8", "ftp://d.test", "https://old.test")
        // Two of the six inputs are added. The other four are counted two and two: the trimmed
        // repeat and the page already watched on one side, the .m3u8 link and the ftp link on the
        // other.
        val plan = planWatchBatch(urls, WATCH_DEFAULT_INTERVAL_MS, 3, true, listOf(watch("https://old.test")))
        assertEquals(WatchBatchPlan(listOf("https://a.test/x", "https://b.test/y"), 2, 2), plan)
    }

    @Test
    fun `batch-wide errors reject the whole batch`() {
        val urls = listOf("https://a.test/x")
        // Not being pro, an empty list, an interval below WATCH_MIN_INTERVAL_MS and retries above
        // WATCH_MAX_RETRIES each set fatalError. As the interval case shows, the plan then adds
        // nothing and counts nothing.
        assertEquals(WatchValidationError.NOT_PRO, planWatchBatch(urls, WATCH_DEFAULT_INTERVAL_MS, 3, false, emptyList()).fatalError)
        assertEquals(WatchValidationError.EMPTY_URL, planWatchBatch(emptyList(), WATCH_DEFAULT_INTERVAL_MS, 3, true, emptyList()).fatalError)
        val badInterval = planWatchBatch(urls, WATCH_MIN_INTERVAL_MS - 1, 3, true, emptyList())
        assertEquals(WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.INVALID_INTERVAL), badInterval)
        assertEquals(WatchValidationError.INVALID_RETRIES, planWatchBatch(urls, WATCH_DEFAULT_INTERVAL_MS, WATCH_MAX_RETRIES + 1, true, emptyList()).fatalError)
    }

    @Test
    fun `a live probe starts a recording and records the probe`() {
        // A LIVE probe asks for a recording, resets the miss count from 2 to 0, and stores the
        // probe with its time of 500.
        val (w, start) = applyProbeResult(watch(missCount = 2, partCount = 1), LiveProbeStatus.LIVE, 500L)
        assertTrue(start)
        assertEquals(LiveProbeStatus.LIVE, w.lastProbe)
        assertEquals(500L, w.lastCheckAtEpochMs)
        assertEquals(0, w.missCount)
    }

    @Test
    fun `only real misses after a recording count toward the session end`() {
        // Before any part is recorded, OFFLINE leaves the miss count at 0, asks for no recording,
        // and sets the next check one interval after now.
        val before = applyProbeResult(watch(missCount = 2), LiveProbeStatus.OFFLINE, 500L)
        assertEquals(0 to false, before.first.missCount to before.second)
        assertEquals(500L + WATCH_DEFAULT_INTERVAL_MS, before.first.nextCheckAtEpochMs)

        // After a recording, NOT_PUBLIC is not a miss, so the count stays 2, while OFFLINE raises
        // it to 3. For this watch, 3 misses end the session, and 2 do not.
        val hidden = applyProbeResult(watch(partCount = 1, missCount = 2), LiveProbeStatus.NOT_PUBLIC, 500L).first
        assertEquals(2, hidden.missCount)

        val missed = applyProbeResult(watch(partCount = 1, missCount = 2), LiveProbeStatus.OFFLINE, 500L).first
        assertEquals(3, missed.missCount)
        assertEquals(LiveProbeStatus.OFFLINE, missed.lastProbe)
        assertTrue(isSessionEnded(missed))
        assertFalse(isSessionEnded(hidden))
    }

    @Test
    fun `starting a recording records the check time`() {
        // Starting a recording moves the watch to RECORDING, counts its first part and stamps the
        // check time.
        val w = markRecordingStarted(watch(), "d1", 700L)
        assertEquals(WatchStatus.RECORDING, w.status)
        assertEquals(700L, w.lastCheckAtEpochMs)
        assertEquals(1, w.partCount)
    }

    @Test
    fun `probe output is classified`() {
        // A True line gives LIVE even after an NA line, and text about a private show gives
        // NOT_PUBLIC. False gives OFFLINE, and with the second argument set to true, even True
        // gives UNKNOWN.
        assertEquals(LiveProbeStatus.LIVE, classifyLiveProbeOutput("NA\nTrue\n", false))
        assertEquals(LiveProbeStatus.NOT_PUBLIC, classifyLiveProbeOutput("Room is in a Private Show; offline", false))
        assertEquals(LiveProbeStatus.OFFLINE, classifyLiveProbeOutput("False", false))
        assertEquals(LiveProbeStatus.UNKNOWN, classifyLiveProbeOutput("True", true))
    }
}
