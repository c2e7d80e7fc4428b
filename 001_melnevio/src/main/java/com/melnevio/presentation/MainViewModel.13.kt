package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.WatchRequestResult
import com.melnevio.data.parseWatchUrls
import com.melnevio.data.planWatchBatch
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.license.LicenseManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val licenseManager: LicenseManager,
) {
    internal val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())

    private val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())

    internal val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())

    // Default trim settings for watches added from the extension.
    private val _watchDefaultKeep = MutableStateFlow<Int?>(null)
    private val _watchDefaultTrimMode =
        MutableStateFlow(WatchTrimMode.REINDEX_AFTER_TRIM)

    private val _downloadDir = MutableStateFlow("")

    // Settings
    internal val _autoRetryEnabled = MutableStateFlow(true)

    private val _maxRetries = MutableStateFlow(3)

    /**
     * Fire a due schedule: start the download, bump retry_count, update status.
     * Only PENDING or RUNNING schedules are fired.
     */
    private suspend fun fireSchedule(scheduleId: String, nowMs: Long) {
        // A schedule removed before it fires is ignored without tracking anything.
        val schedule = _schedules.value.find { it.id == scheduleId } ?: return
        if (schedule.status != ScheduleStatus.PENDING && schedule.status != ScheduleStatus.RUNNING) return

        // Scheduled runs skip the long-video confirmation, and the free trial is offered only
        // until a previous attempt has recorded it.
        val outcome = tryStartDownload(
            url = schedule.url,
            title = schedule.title,
            referer = schedule.referer,
            source = "scheduled",
            confirmedLongVideo = true,
            isFreeTrialAttempt = !schedule.trialRecorded,
            maxConcurrent = 15,
            isRetryAttempt = schedule.retryCount > 0,
        )

        // A download started for a schedule that was stopped in the meantime
        // is cancelled, but only after the update loop below has finished.
        var orphanedItemId: String? = null

        // The schedule is re-read inside the update because it may have changed while
        // tryStartDownload suspended; the copy fetched at the top can be out of date by now.
        _schedules.update { list ->
            list.map { current ->
                if (current.id != scheduleId) {
                    current
                } else if (current.status != ScheduleStatus.PENDING && current.status != ScheduleStatus.RUNNING) {
                    // The schedule was stopped while the download was starting,
                    // so don't overwrite it; the fresh transfer is an orphan.
                    if (outcome is StartOutcome.Started) {
                        orphanedItemId = outcome.itemId
                    }
                    current
                } else {
                    val newTrialRecorded = when (outcome) {
                        is StartOutcome.Started -> outcome.trialRecorded
                        is StartOutcome.Blocked -> outcome.trialRecorded
                    }
                    // Every attempt that reaches this branch counts, blocked or started, so
                    // retryCount grows by one per firing. trialRecorded only ever goes from false
                    // to true, never back.
                    val incremented = current.copy(
                        retryCount = current.retryCount + 1,
                        lastAttemptMs = nowMs,
                        trialRecorded = current.trialRecorded || newTrialRecorded,
                    )
                    when (outcome) {
                        is StartOutcome.Started -> incremented.copy(
                            status = ScheduleStatus.RUNNING,
                            itemId = outcome.itemId,
                        )
                        is StartOutcome.Blocked ->
                            if (outcome.retryable) {
                                // Retryable: stay RUNNING so a later tick tries again.
                                incremented.copy(status = ScheduleStatus.RUNNING)
                            } else {
                                incremented.copy(
                                    status = ScheduleStatus.FAILED,
                                    reason = outcome.reason,
                                )
                            }
                    }
                }
            }
        }

        // The orphan is cancelled outside the update lambda, because update may run its lambda
        // more than once under contention and a side effect inside it could repeat.
        val orphan = orphanedItemId
        if (orphan != null) {
            cancelDownload(orphan)
        }

        val outcomeTag = when (outcome) {
            is StartOutcome.Started -> "started"
            is StartOutcome.Blocked -> "blocked_${outcome.reason}"
        }
        AmplitudeService.track(
            "schedule_fired",
            mapOf(
                "schedule_id" to scheduleId,
                "retry_count" to schedule.retryCount + 1,
                "outcome" to outcomeTag,
            ),
        )

        // Only a non-retryable block ends the schedule as FAILED, so only then is a failure
        // tracked; a retryable block stays RUNNING and fires again later.
        if (outcome is StartOutcome.Blocked && !outcome.retryable) {
            AmplitudeService.track(
                "schedule_failed",
                mapOf("schedule_id" to scheduleId, "reason" to outcome.reason),
            )
        }
    }

    fun clearCompleted() {
        // Completed and errored items are both removed; items in any other state stay in the list.
        _downloads.update { list -> list.filter { it.state !is DownloadState.Completed && it.state !is DownloadState.Error } }
    }

    /**
     * Records the user's rating of a download once and tracks it with
     * sentiment/site/source, plus the reason when one is given.
     */
    fun submitDownloadFeedback(id: String, sentiment: String, reason: String? = null) {
        val item = _downloads.value.find { it.id == id } ?: return
        // Feedback is accepted once per item; later ratings are ignored and not tracked again.
        if (item.feedback != null) return // already rated
        _downloads.update { list -> list.map { if (it.id == id) it.copy(feedback = sentiment) else it } }
        AmplitudeService.track(
            "download_feedback",
            buildMap {
                put("sentiment", sentiment)
                // The site is sent, not the full URL.
                put("site", extractDomain(item.url))
                put("source", item.source)
                if (reason != null) put("reason", reason)
            },
        )
    }

    fun setAutoRetryEnabled(enabled: Boolean) {
        _autoRetryEnabled.value = enabled
        saveBoolSetting("auto_retry", enabled)
    }

    fun setMaxRetries(count: Int) {
        // The value is clamped to 0..10, so setMaxRetries(25) stores 10 and a negative count
        // stores 0.
        _maxRetries.value = count.coerceIn(0, 10)
    }

    fun setDownloadDir(path: String) {
        _downloadDir.value = path
        saveDownloadDir(path)
    }

    /**
     * Add watch channels from a (possibly messy) URL list. Returns the name of
     * a fatal validation error, if any, paired with a Triple of (added count,
     * skipped-duplicate count, skipped-invalid count) so the UI can confirm.
     */
    fun addWatches(
        text: String,
        rescanIntervalMs: Long,
        maxRetries: Int,
        trim: WatchTrimSetting = WatchTrimSetting(),
    ): Pair<String?, Triple<Int, Int, Int>> {
        // Pro status is read once here and passed to the plan, which can turn it into a fatal
        // error for the batch.
        val isPro = licenseManager.licenseState.value.isPro
        val plan = planWatchBatch(
            parsed = parseWatchUrls(text),
            intervalMs = rescanIntervalMs,
            maxRetries = maxRetries,
            isPro = isPro,
            existing = _watches.value,
        )
        val fatalError = plan.fatalError
        // A fatal error rejects the whole batch, so nothing is added and all counts are zero.
        if (fatalError != null) {
            return fatalError.name to Triple(0, 0, 0)
        }

        // One timestamp is shared by every channel in the batch, so they are all marked as checked
        // at the same moment.
        val now = System.currentTimeMillis()
        val validChannels = plan.toAdd.map { url ->
            WatchedChannel(
                id = UUID.randomUUID().toString(),
                url = url,
                rescanIntervalMs = rescanIntervalMs,
                maxRetries = maxRetries,
                lastCheckedAtMs = now,
                // Trim settings from the add form; a keep below 1 is dropped.
                keep = trim.keep?.takeIf { it >= 1 },
                trimMode = trim.mode,
            )
        }
        // Nothing is tracked when every URL was a duplicate or invalid.
        if (validChannels.isNotEmpty()) {
            _watches.update { current -> current + validChannels }
            AmplitudeService.track(
                "watch_created",
                mapOf(
                    "count" to validChannels.size,
                    "interval_min" to (rescanIntervalMs / 60000),
                    "max_retries" to maxRetries,
                ),
            )
        }
        return null to Triple(validChannels.size, plan.skippedDuplicate, plan.skippedInvalid)
    }

    /** Single-URL wrapper for the browser extension: 2 min rescan, 10 retries, default trim settings. */
    fun addWatchFromExtension(url: String): WatchRequestResult {
        // The single URL goes through the same parsing and planning as a pasted list, so duplicate
        // and invalid checks still apply.
        val (error, counts) = addWatches(
            text = url,
            rescanIntervalMs = 2 * 60_000L,
            maxRetries = 10,
            trim = WatchTrimSetting(keep = _watchDefaultKeep.value, mode = _watchDefaultTrimMode.value),
        )
        // The Triple is unpacked in order as added, skipped-duplicate, skipped-invalid.
        return WatchRequestResult(error, counts.first, counts.second, counts.third)
    }

}
