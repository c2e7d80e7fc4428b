package com.melnevio.domain

/**
 * A watched live channel that is periodically probed and recorded.
 */
data class WatchedChannel(
    val id: String,
    val url: String,
    val rescanIntervalMs: Long,
    val maxRetries: Int,
    val status: WatchStatus = WatchStatus.WATCHING,
    /** Creation time of the channel entry. */
    val createdAtEpochMs: Long,
    /** Id of the linked download, if any. */
    val linkedDownloadId: String? = null,
    val partCount: Int = 0,
    val missCount: Int = 0,
    val nextCheckAtEpochMs: Long? = null,
    val lastProbe: LiveProbeStatus? = null,
    val lastCheckAtEpochMs: Long? = null,
    val pauseReason: WatchPauseReason? = null,
    /** Number of most recent parts to keep, or null if not set. */
    val keepLastParts: Int? = null,
    /** Trim mode paired with [keepLastParts]. */
    val trimMode: WatchTrimMode = WatchTrimMode.TRASH,
    /** Path of the current session file, once known. */
    val sessionFilePath: String? = null,
    /** Recorded part files of the current session. */
    val recordedParts: List<RecordedPart> = emptyList(),
    /** Summary of the most recent trim, if any. */
    val lastTrim: WatchTrimRecord? = null,
)
