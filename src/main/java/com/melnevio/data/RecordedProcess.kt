/*
 * Serializable record pairing a process id with its start time in epoch milliseconds and its temp
 * directory.
 */
package com.melnevio.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordedProcess(val pid: Long, val startEpochMs: Long, val tempDir: String)
