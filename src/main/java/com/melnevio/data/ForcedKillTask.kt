/*
 * Timer task that forcibly kills a process and any of its listed child handles still alive, then
 * clears the downloader's fallbackTimer field.
 */
package com.melnevio.data

import java.util.TimerTask

class ForcedKillTask internal constructor(
    private val proc: Process,
    private val children: List<ProcessHandle>,
    private val downloader: YtDlpDownloader
) : TimerTask() {
    override fun run() {
        if (proc.isAlive) proc.destroyForcibly()
        children.forEach { if (it.isAlive) runCatching { it.destroyForcibly() } }
        // Clear reference
        downloader.fallbackTimer = null
    }
}
