/*
 * Recovers live recordings that a previous app run left unfinished and clears its stale hidden
 * temp dirs. Recovery first stops orphan recorder processes, waits, then asks
 * planHiddenTempCleanup which dirs to delete and which files to move to their final folder. Temp
 * dirs in the companion's activeTempDirs set are shared by every instance in the process and are
 * excluded from both planning and orphan selection. Stopping recorders must precede planning, or
 * their part files could still be changing.
 */
package com.melnevio.data

import com.melnevio.domain.Downloader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class YtDlpDownloader(
    private val ytDlpInitializer: YtDlpInitializer? = null,
) : Downloader {
    companion object {
        // Temp dirs owned by in-flight downloads. Cleanup and recovery leave
        // these alone while they are active.
        private val activeTempDirs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    override suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            // Stop recorders left over from the previous run before deciding
            // about any temp dir.
            terminateOrphanRecorders()

            // Baseline for the quiet period, then give the stopped recorders
            // time to settle.
            val quietSinceMs = System.currentTimeMillis()
            // quietSinceMs is taken before this wait, so the planner always sees a quiet window of
            // at least 5000 ms.
            delay(5_000)
            val dirs = outputDirs.map { File(it) }
            val plan = planHiddenTempCleanup(
                dirs,
                quietSinceMs,
                System.currentTimeMillis(),
                activeTempDirs.toSet(),
            )
            for (dir in plan.deleteDirs) {
                DebugLog.log("yt-dlp", "removed leftover temp dir: ${DebugLog.brief(dir.absolutePath, 160)}")
                cleanupHiddenTempDir(dir)
            }
            // The final folder is two levels above a candidate's temp dir; for /out/a/b/file the
            // temp dir is /out/a/b and the final folder is /out.
            plan.recover.groupBy { it.parentFile }.flatMap { (tmpDir, candidates) ->
                val finalDir = tmpDir?.parentFile?.parentFile
                if (tmpDir == null || finalDir == null) return@flatMap emptyList()
                // A file counts as saved only if the move returns a path without throwing and the
                // source file is gone afterwards; any other outcome is dropped silently.
                val saved = candidates.mapNotNull { file ->
                    runCatching {
                        moveToFinalDestination(file.absolutePath, tmpDir, finalDir.absolutePath, true, true)
                    }.getOrNull()?.takeIf { !file.exists() }
                }
                saved.forEach { DebugLog.log("yt-dlp", "recovered live recording: ${DebugLog.brief(it, 160)}") }
                // The temp dir is deleted only when every candidate in it was moved, so files that
                // failed remain for a later run.
                if (saved.size == candidates.size) cleanupHiddenTempDir(tmpDir)
                saved
            }
        }

    /**
     * Stops live-recorder processes left behind by the previous app run, so their
     * part files settle before [planHiddenTempCleanup] runs. The previous run
     * persisted their identity in [LiveProcessRegistry]; a process is stopped only
     * if [isSameRecorderProcess] confirms it is still the recorded one.
     */
    private suspend fun terminateOrphanRecorders() {
        // On Windows the orphan is stopped with destroy; elsewhere it is sent SIGINT through the
        // kill command.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        // Children of this process are not orphans.
        val ownChildPids = ProcessHandle.current().children().map { it.pid() }.toList().toSet()
        val previous = selectPreviousRunEntries(
            liveProcessRegistry.load(),
            activeTempDirs.toSet(),
            ownChildPids,
        )
        // Records whose pid no longer exists are skipped; a missing start time is passed as null
        // and left for isSameRecorderProcess to judge.
        val orphans = previous.mapNotNull { rec ->
            val handle = ProcessHandle.of(rec.pid).orElse(null) ?: return@mapNotNull null
            val startMs = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null)
            if (isSameRecorderProcess(rec, handle.isAlive(), startMs)) {
                handle
            } else {
                null
            }
        }
        // Done deciding: drop the previous-run records.
        liveProcessRegistry.removeAll(previous.map { it.pid })
        if (orphans.isEmpty()) return
        DebugLog.log("yt-dlp", "terminating ${orphans.size} orphan live recorder(s)")
        // Snapshot the subtree before signalling the roots, since a root may exit
        // before its children do.
        val subtree = orphans.flatMap { h -> runCatching { h.descendants().toList() }.getOrDefault(emptyList()) }
        orphans.forEach { h ->
            if (isWindows) h.destroy()
            else runCatching { Runtime.getRuntime().exec(arrayOf("kill", "-INT", h.pid().toString())).waitFor() }
        }
        // Wait for a graceful exit, then force whatever is still running.
        val deadline = System.currentTimeMillis() + 10_000L
        // Polls every 200 ms for at most 10 s, about 50 checks, before the survivors are killed
        // forcibly, descendants first.
        while (System.currentTimeMillis() < deadline && (orphans + subtree).any { it.isAlive }) delay(200)
        (subtree + orphans).filter { it.isAlive }.forEach { runCatching { it.destroyForcibly() } }
    }

    // Direct media URLs are not probed for live streams.
    private fun shouldProbeLive(url: String): Boolean =
        !isDirectMediaUrl(url)

}
