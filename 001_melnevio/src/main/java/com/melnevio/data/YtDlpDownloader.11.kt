/*
 * Drives a yt-dlp child process for one download and stops it on request. `cancel` stops live
 * recordings gracefully with SIGINT and schedules a forced kill of the process tree, while other
 * downloads are killed at once. Helpers remux results with an ffmpeg stream copy, optionally
 * joining byte-range parts through a concat list, and delete or rename leftover `.part` files.
 * `parseLine` maps yt-dlp console lines to `DownloadState` values. The volatile fields carry state
 * between the thread that cancels and the thread that downloads.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import java.io.File

class YtDlpDownloader : Downloader {

    companion object {
        /**
         * Delay between a graceful live stop and the forced kill of whatever is still running.
         */
        private const val FORCE_KILL_TIMEOUT_MS = 5_000L
        /**
         * Default wait used by awaitLiveFinalize.
         */
        private const val LIVE_FINALIZE_TIMEOUT_MS = 8_000L
    }

    /**
     * When null, cancel only records flags and signals nothing.
     */
    @Volatile private var currentProcess: Process? = null
    /**
     * Chooses between the graceful path and the immediate-kill path in cancel.
     */
    @Volatile private var isLiveDownloading = false
    @Volatile private var userStoppedLive = false
    @Volatile private var cancelRequested = false
    /**
     * While null, awaitLiveFinalize returns immediately.
     */
    @Volatile private var liveFinalizeLatch: java.util.concurrent.CountDownLatch? = null

    /** Outcome of a remux attempt, distinguishing overall failure from a failed part-list split. */
    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    /**
     * Remuxes [source] into [dest] with an ffmpeg stream copy. When [partBoundaries] is not
     * empty, the parts of [source] are joined through an ffmpeg concat list; a failure on that
     * path yields [RemuxOutcome.PART_FAILURE] so the caller can retry, any other failure yields
     * [RemuxOutcome.FAILED]. [dest] is deleted whenever the remux fails.
     */
    private fun runRemux(source: File, dest: File, partBoundaries: List<Long>): RemuxOutcome {
        // With no ffmpeg path the method fails before writing any list file or touching dest.
        val ffmpeg = findFfmpegPath() ?: return RemuxOutcome.FAILED
        var listFile: File? = null
        try {
            val inputOptions = if (partBoundaries.isNotEmpty()) {
                // The list file is dot-prefixed and named after dest, so remuxes into different
                // files use different lists; finally deletes it.
                listFile = File(dest.parentFile, ".${dest.name}.svd-concat.txt")
                listFile!!.writeText(buildPartConcatList(source.absolutePath, partBoundaries, source.length()))
                // "-safe 0" permits absolute paths in the list, and the whitelist lets its entries
                // use the file and subfile protocols.
                listOf("-f", "concat", "-safe", "0", "-protocol_whitelist", "file,subfile", "-i", listFile!!.absolutePath)
            } else {
                listOf("-i", source.absolutePath)
            }
            // "-y" overwrites an existing dest, "-c copy" avoids re-encoding, make_zero shifts
            // timestamps to start at zero, and +faststart puts the index at the front of the file.
            val args = listOf(ffmpeg, "-y") + inputOptions +
                listOf("-c", "copy", "-avoid_negative_ts", "make_zero", "-movflags", "+faststart", dest.absolutePath)
            // stderr is merged into stdout so a single reader sees every ffmpeg message.
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            val counter = RemuxOutputCounter()
            // Draining runs on its own thread so a full pipe buffer cannot stall ffmpeg while
            // waitFor blocks.
            val drain = java.util.concurrent.CompletableFuture.runAsync {
                try { process.inputStream.bufferedReader().forEachLine { counter.accept(it) } }
                catch (_: Throwable) { /* output draining is best-effort */ }
            }
            // ffmpeg gets at most 300 seconds; after that it is killed and the result counts as
            // FAILED.
            val finished = process.waitFor(300, java.util.concurrent.TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                runCatching { if (dest.exists()) dest.delete() }
                DebugLog.log("yt-dlp", "remux timed out: ${source.name}")
                return RemuxOutcome.FAILED
            }
            // Gives the reader up to five seconds to consume the remaining output before the
            // summary is taken; a timeout is ignored.
            runCatching { drain.get(5, java.util.concurrent.TimeUnit.SECONDS) }
            val summary = counter.summary()
            // For example, two boundaries are logged as parts(3).
            val mode = if (listFile != null) "parts(${partBoundaries.size + 1})" else "whole"
            // A part-list concat only counts as OK when ffmpeg reported no demux errors:
            // on the parts path a demux error means frames went missing, so the output is rejected.
            val partsIncomplete = listFile != null && summary.demuxErrors > 0
            // An exit code of 0 is not enough: a missing or empty dest also counts as failure.
            val ok = process.exitValue() == 0 && dest.exists() && dest.length() > 0 && !partsIncomplete
            DebugLog.logProcessOutput(
                "yt-dlp",
                "remux ${source.name} mode=$mode exit=${process.exitValue()} ok=$ok" +
                    " discontinuity=${summary.discontinuity} nonMonotonic=${summary.nonMonotonic}" +
                    " demuxErrors=${summary.demuxErrors} noSpace=${summary.noSpace}" +
                    " size=${dest.length()}/${source.length()}",
                summary.firstLines,
            )
            // A failed run never leaves a partial dest behind.
            if (!ok) dest.delete()
            // Running out of disk space is reported as a plain failure, without a part-list retry.
            return when {
                ok -> RemuxOutcome.OK
                summary.noSpace > 0 -> RemuxOutcome.FAILED
                // For example, a parts run with demux errors and noSpace 0 returns PART_FAILURE.
                listFile != null -> RemuxOutcome.PART_FAILURE
                else -> RemuxOutcome.FAILED
            }
        } catch (e: Exception) {
            runCatching { if (dest.exists()) dest.delete() }
            DebugLog.log("yt-dlp", "remux exception: ${e.javaClass.simpleName}: ${e.message}")
            // Exceptions, including a failure while writing the list, are classified the same way
            // as a failed exit.
            return if (listFile != null) RemuxOutcome.PART_FAILURE else RemuxOutcome.FAILED
        } finally {
            // Runs on every path, including the timeout return.
            listFile?.let { runCatching { it.delete() } }
        }
    }

    /**
     * Removes leftover yt-dlp temporary files next to [sourceFile] whose names start with its
     * base name: `.part` and `.ytdl` files and `.part-Frag` fragments.
     */
    private fun cleanupRelatedTempFiles(sourceFile: File) {
        // A file with no parent directory is left alone.
        val dir = sourceFile.parentFile ?: return
        val baseName = sourceFile.nameWithoutExtension
        dir.listFiles()?.forEach { f ->
            val name = f.name
            // For example, the base name "clip" of clip.mp4 matches clip.f137.mp4.part and
            // clip.mp4.part-Frag12; only a name prefix is checked.
            val isTemp = name.startsWith(baseName) && (
                name.endsWith(".part") ||
                name.endsWith(".ytdl") ||
                name.contains(".part-Frag")
            )
            // A failed delete is ignored.
            if (isTemp) f.delete()
        }
    }
    /**
     * At most one fallback timer is kept; each live cancel cancels the previous timer before
     * storing a new one.
     */
    @Volatile private var fallbackTimer: java.util.Timer? = null

    override fun cancel() {
        // Set on every call, before the process is examined.
        cancelRequested = true
        val proc = currentProcess
        if (proc == null) {
            userStoppedLive = true // No process yet: remember that the user stopped it
            return
        }

        if (isLiveDownloading) {
            // Live download: graceful stop, then a forced kill as fallback
            userStoppedLive = true
            // The graceful signal goes first, and the timer only acts if the process outlives it.
            sendGracefulStop(proc)
            scheduleForcedKillFallback(proc)
        } else {
            // Non-live: immediate kill of process tree
            destroyForciblyWithDescendants(proc)
        }
    }

    private fun sendGracefulStop(proc: Process) {
        // The platform is detected from the os.name property.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        if (!isWindows) {
            try {
                // Send SIGINT so yt-dlp can stop recording on its own
                Runtime.getRuntime().exec(arrayOf("kill", "-INT", proc.pid().toString())).waitFor()
                return
            } catch (_: Exception) { /* fall through */ }
        }
        // Windows or SIGINT failed: destroy + kill descendants
        val descendants = captureDescendants(proc)
        proc.destroy()
        for (d in descendants) {
            runCatching { d.destroyForcibly() }
        }
    }

    private fun scheduleForcedKillFallback(proc: Process) {
        // The snapshot is taken now, so children are still killed later even if they are no longer
        // listed under proc when the timer fires.
        val descendants = captureDescendants(proc)
        fallbackTimer?.cancel()
        // A daemon timer thread does not keep the JVM alive while the kill is pending.
        val timer = java.util.Timer(true)
        timer.schedule(object : java.util.TimerTask() {
            override fun run() {
                // If the process has already exited after SIGINT, nothing is killed, including the
                // snapshotted children.
                if (proc.isAlive) {
                    for (d in descendants) {
                        runCatching { d.destroyForcibly() }
                    }
                    destroyForciblyWithDescendants(proc)
                }
            }
        }, FORCE_KILL_TIMEOUT_MS)
        fallbackTimer = timer
    }

    /**
     * A failure yields an empty list, so callers still act on the parent process.
     */
    private fun captureDescendants(proc: Process): List<ProcessHandle> =
        try { proc.descendants().collect(java.util.stream.Collectors.toList()) }
        catch (_: Exception) { emptyList() }

    private fun destroyForciblyWithDescendants(proc: Process) {
        // Descendants are killed before the parent, while they can still be reached through it.
        try { proc.descendants().forEach { it.destroyForcibly() } } catch (_: Exception) {}
        proc.destroyForcibly()
    }

    /**
     * Waits at most timeoutMs and does not report whether the latch reached zero.
     */
    fun awaitLiveFinalize(timeoutMs: Long = LIVE_FINALIZE_TIMEOUT_MS) {
        val latch = liveFinalizeLatch ?: return
        // An interrupt ends the wait and restores the thread's interrupt flag.
        try { latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
        catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    /**
     * For example, "video.mp4.part" becomes "video.mp4" only when "video.mp4" does not exist yet.
     */
    private fun restorePartFiles(downloadDir: File) {
        // Rename every `.part` file in the folder to the same path without the `.part`
        // suffix, unless a file with that name already exists.
        try {
            downloadDir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".part") }
                ?.forEach { file ->
                    val target = File(file.parentFile, file.name.removeSuffix(".part"))
                    if (!target.exists()) {
                        // The result of renameTo is not checked, so a failed rename leaves the
                        // `.part` file in place.
                        file.renameTo(target)
                    }
                }
        } catch (_: Exception) {
            // Best-effort
        }
    }

    /**
     * Parses a yt-dlp output line and returns the appropriate DownloadState.
     * Returns null if the line doesn't contain relevant information.
     */
    private fun parseLine(
        line: String,
        actualFileName: String,
        isLive: Boolean
    ): DownloadState? {
        // The live branch comes first, so live "[download]" lines never reach percent parsing.
        return when {
            isLive && line.contains("[download]") -> {
                val liveProgress = parseLiveProgress(line)
                when {
                    // A missing speed becomes an empty string, and the parsed elapsed seconds are
                    // passed along.
                    liveProgress != null -> DownloadState.Downloading(
                        0f, liveProgress.speed ?: "", "", actualFileName,
                        true, liveProgress.elapsedSeconds
                    )
                    // A line recognized as live progress but not parsed gives null elapsed time.
                    isLiveProgressLine(line) -> DownloadState.Downloading(
                        0f, "", "", actualFileName, true, null
                    )
                    // A destination line marks the start of recording, with elapsed time 0.
                    line.contains("Destination:") -> DownloadState.Downloading(
                        0f, "", "", actualFileName, true, 0L
                    )
                    else -> null
                }
            }
            "[download]" in line && "%" in line -> parseDownloadProgress(line, actualFileName)
            "[Merger]" in line || "[ffmpeg]" in line -> DownloadState.Converting(0f)
            "Destination:" in line -> {
                // The extracted path is discarded, and this branch returns null.
                line.substringAfter("Destination:").trim()
                null
            }
            "has already been downloaded" in line -> {
                // For example, "[download] /x/a.mp4 has already been downloaded" gives "/x/a.mp4".
                val path = line.substringBefore(" has already").substringAfterLast("]").trim()
                DownloadState.Completed(path)
            }
            "[download] 100%" in line -> DownloadState.Downloading(100f, "", "", actualFileName)
            else -> null
        }
    }
}
