package com.melnevio.version

/**
 * Defaults mean no update; error is null unless set explicitly.
 */
data class VersionCheckResult(
    val success: Boolean,
    val versionInfo: VersionInfo? = null,
    val updateAvailable: Boolean = false,
    val isForceUpdate: Boolean = false,
    val error: String? = null
) {
    /** The server's latest version, or null when the check got no answer. */
    val latestVersion: String? get() = versionInfo?.latestVersion
}
