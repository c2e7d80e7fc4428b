package com.melnevio.version

/**
 * Defaults mean no update; error is null unless set explicitly.
 */
data class VersionCheckResult(
    val success: Boolean,
    val versionInfo: VersionInfo? = null,
    val hasUpdate: Boolean = false,
    val isForceUpdate: Boolean = false,
    val error: String? = null
)
