package com.melnevio.data

import java.io.File

/**
 * Files to recover and directories to delete when cleaning up hidden temp files.
 */
data class HiddenTempCleanupPlan(
    val recover: List<File>,
    val deleteDirs: List<File>
)
