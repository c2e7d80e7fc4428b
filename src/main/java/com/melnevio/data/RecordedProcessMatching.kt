package com.melnevio.data

/**
 * Start times may differ by up to one second, e.g. recorded 5000 and actual 5999 still match.
 */
private const val START_TIME_TOLERANCE_MS = 1_000L

/** The recorded process is the same OS process only when it is alive and its start time matches within tolerance. */
fun isSameRecorderProcess(
    recorded: RecordedProcess,
    alive: Boolean,
    actualStartEpochMs: Long?,
): Boolean = alive &&
    actualStartEpochMs != null &&
    kotlin.math.abs(actualStartEpochMs - recorded.startEpochMs) <= START_TIME_TOLERANCE_MS

/**
 * Returns registry entries that belong to a previous application instance: those whose
 * temporary directory is not active and whose PID is not one of this run's own children.
 */
fun selectPreviousRunEntries(
    entries: List<RecordedProcess>,
    activeTempDirs: Set<String>,
    ownChildPids: Set<Long>,
): List<RecordedProcess> = entries.filter {
    // An entry is excluded if either its temp directory is active or its PID belongs to this run.
    it.tempDir !in activeTempDirs && it.pid !in ownChildPids
}
