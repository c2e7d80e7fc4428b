/*
 * After a restart, this stops recorder processes left by a previous run, waits five seconds,
 * removes stale hidden temp directories and moves recoverable recordings into their output
 * folders. Orphan recorders are stopped first so that none is still writing into a temp directory
 * while it is being judged. The companion's shared set of active temp dirs and its process
 * registry let the cleanup skip whatever the current run owns. Recovered files are remuxed to mp4
 * and renamed if the target name already exists.
 */
package com.melnevio.data

import androidx.compose.runtime.internal.StabilityInferred
import com.melnevio.domain.Downloader
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class YtDlpDownloader : Downloader {

    override suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            // Stop recorders left behind by a previous run before touching their temp dirs.
            terminateOrphanRecorders()

            // Give the file system a quiet period before judging which temp dirs are stale.
            val quietSinceMs = System.currentTimeMillis()
            // The timestamps taken before and after this wait both go to the planner, along with a
            // copy of the active temp dirs, so later changes to the shared set cannot alter the
            // plan.
            delay(5000L)
            val downloadDirs = outputDirs.map { File(it) }
            val plan =
                planHiddenTempCleanup(
                    downloadDirs,
                    quietSinceMs,
                    System.currentTimeMillis(),
                    activeTempDirs.toSet(),
                )
            // Directories marked for deletion are removed before any recovery starts, and each
            // path is logged cut to 160 characters.
            plan.deleteDirs.forEach { dir ->
                DebugLog.log(
                    "yt-dlp",
                    "removed leftover temp dir: ${DebugLog.brief(dir.absolutePath, 160)}",
                )
                cleanupHiddenTempDir(dir)
            }
            val files = plan.recover

            // Recover files from each directory individually, grouping by their specific temp directory
            files
                .groupBy { it.parentFile }
                .flatMap { (hiddenTempDir, directoryFiles) ->
                    // The final destination sits two levels above the temp directory.
                    val downloadDir = hiddenTempDir?.parentFile?.parentFile ?: return@flatMap emptyList()
                    directoryFiles
                        .mapNotNull { file ->
                            runCatching {
                                    // A move that throws becomes null through runCatching, and a
                                    // move counts as recovered only if the source file is gone
                                    // afterwards.
                                    moveToFinalDestination(
                                        sourceFilePath = file.absolutePath,
                                        downloadDir = hiddenTempDir,
                                        outputDir = downloadDir.absolutePath,
                                        uniquifyIfExists = true,
                                        remuxToMp4 = true,
                                    )
                                }
                                .getOrNull()
                                ?.takeIf { !file.exists() }
                        }
                        .also { recoveredPaths ->
                            recoveredPaths.forEach { path ->
                                DebugLog.log("yt-dlp", "recovered live recording: ${DebugLog.brief(path, 160)}")
                            }
                            // Only drop the temp dir once every file in it has been saved.
                            if (recoveredPaths.size == directoryFiles.size) {
                                // With three files and only two moved, for example, the directory
                                // stays so the remaining file is tried again on a later run.
                                cleanupHiddenTempDir(hiddenTempDir)
                            }
                        }
                }
        }

    private suspend fun terminateOrphanRecorders() {
        val isWindows = System.getProperty("os.name").lowercase(Locale.ROOT).contains("windows")
        // These are the pids of this process's direct children, so recorders started by the
        // current run are not treated as leftovers.
        val ownChildPids = ProcessHandle.current().children().map { it.pid() }.toList().toSet()
        val previous =
            selectPreviousRunEntries(liveProcessRegistry.load(), activeTempDirs.toSet(), ownChildPids)
        // Keep only entries whose pid still belongs to the same recorder process.
        val orphans =
            previous.mapNotNull { rec ->
                ProcessHandle.of(rec.pid).orElse(null)?.let { handle ->
                    val start = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null)
                    // A start time that cannot be read is passed on as null.
                    if (isSameRecorderProcess(rec, handle.isAlive, start)) handle else null
                }
            }
        // Every previous entry leaves the registry, including those whose process has already
        // exited, so none is examined again.
        liveProcessRegistry.removeAll(previous.map { it.pid })
        if (orphans.isEmpty()) {
            return
        }
        DebugLog.log("yt-dlp", "terminating ${orphans.size} orphan live recorder(s)")
        val children =
            orphans.flatMap { h -> runCatching { h.descendants().toList() }.getOrDefault(emptyList()) }
        orphans.forEach { h ->
            if (isWindows) {
                h.destroy()
            } else {
                // SIGINT lets the recorder finalize its output before exiting.
                runCatching { Runtime.getRuntime().exec(arrayOf("kill", "-INT", h.pid().toString())).waitFor() }
            }
        }
        val deadline = System.currentTimeMillis() + 10000L
        // This polls every 200 ms for up to ten seconds until every orphan and descendant has
        // exited.
        while ((orphans + children).any { it.isAlive } && System.currentTimeMillis() < deadline) {
            delay(200L)
        }
        (children + orphans).forEach {
            if (it.isAlive) {
                // Anything still alive after the deadline is killed forcibly, and failures are
                // ignored.
                runCatching { it.destroyForcibly() }
            }
        }
    }

    companion object {
        /**
         * This set is shared by every instance and wrapped as synchronized, and readers take a
         * copy with toSet before using it.
         */
        private val activeTempDirs: MutableSet<String> =
            java.util.Collections.synchronizedSet(mutableSetOf<String>())
        private val liveProcessRegistry = LiveProcessRegistry()
    }
}
