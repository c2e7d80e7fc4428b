package com.melnevio.domain

/**
 * One finalized recording part from a partial live-recording.
 *
 * [endedAtEpochMs] = the time the part ended, in epoch ms.
 */
data class RecordedPart(
    val path: String,
    val endedAtEpochMs: Long,
)
