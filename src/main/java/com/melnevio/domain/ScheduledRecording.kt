package com.melnevio.domain

/** A future/started scheduled stream capture. */
data class ScheduledRecording(
    val id: String,
    val url: String,
    val title: String? = null,
    val referer: String? = null,
    val browser: String? = null,
    val startAtEpochMs: Long,
    val stopAtEpochMs: Long? = null,
    val status: ScheduleStatus = ScheduleStatus.PENDING,
    val createdAtEpochMs: Long,
    val linkedDownloadId: String? = null,
    /** Number of retry attempts made for this schedule. */
    val retryCount: Int = 0,
    val lastAttemptAtEpochMs: Long? = null,
    /** True once this schedule's capture has produced a recording artifact. */
    val recordingObserved: Boolean = false,
    /** Reason of the most recent failed attempt. */
    val failReason: String? = null,
    /** True once this schedule's capture has proven a full successful recording. */
    val trialRecorded: Boolean = false,
)

/**
 * Caps the failure reason: a short one-line summary plus the full text
 * (null when [failReason] already fits).
 */
fun summarizeFailReason(failReason: String): Pair<String, String?> =
    if (failReason.length <= FAIL_REASON_SUMMARY_MAX) failReason to null
    else failReason.take(FAIL_REASON_SUMMARY_MAX) + "…" to failReason

/**
 * Summaries keep at most 120 characters plus an ellipsis, so a 121-character reason becomes 120
 * characters and "…", with the full text returned beside it. A reason of exactly 120 characters is
 * kept whole, with null as the full text.
 */
private const val FAIL_REASON_SUMMARY_MAX = 120
