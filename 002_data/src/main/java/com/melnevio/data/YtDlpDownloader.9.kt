/*
 * Runs ffmpeg stream-copy remuxes of downloaded media, deletes intermediate files and stops
 * running downloads. runRemux builds the ffmpeg command, reading the whole file or a concat list
 * of byte-range parts. With stopOnExit it registers the process in activeRemuxes so a shutdown can
 * kill it. It counts the output on a separate thread and maps the result to a RemuxOutcome. cancel
 * records the request in volatile flags, then either sends a graceful stop with a 5-second
 * forced-kill timer for live downloads or kills the process tree at once. awaitLiveFinalize blocks
 * on liveFinalizeLatch when one is set, and restorePartFiles renames leftover .part files to their
 * final names.
 */
package com.melnevio.data

import com.melnevio.domain.Downloader
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

// This excerpt is one part of YtDlpDownloader. It covers running the ffmpeg remux of
// downloaded parts, deleting temporary files, cancelling and stopping processes,
// awaiting live finalisation and restoring partial downloads.
// Members used here but declared in other parts of the class:
//   private fun findFfmpegPath(): String?
//   companion object Companion (activeRemuxes, shuttingDown, deleteWithRetry)
internal class YtDlpDownloader : Downloader {

    /**
     * cancel reads this once into a local, so a concurrent change cannot swap the process between
     * the null check and the kill.
     */
    @Volatile
    private var currentProcess: Process? = null

    /**
     * Decides in cancel between a graceful stop with a fallback timer and an immediate forced
     * kill.
     */
    @Volatile
    private var isLiveDownloading = false

    /**
     * Set by cancel both for a running live download and when no process exists yet.
     */
    @Volatile
    private var userStoppedLive = false

    /**
     * Set at the very start of every cancel call, before any process check.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * When null, awaitLiveFinalize returns at once without waiting.
     */
    @Volatile
    private var liveFinalizeLatch: CountDownLatch? = null

    /**
     * Holds the latest forced-kill timer, and scheduling a new one cancels it, so at most one
     * fallback is pending from this class.
     */
    @Volatile
    internal var fallbackTimer: Timer? = null

    /**
     * Outcome of a remux attempt.
     *
     *  - [PART_FAILURE] — the segment concat list was used and ffmpeg failed
     *    (not because of a full disk or an app shutdown).
     *  - [FAILED] — any other failure (no ffmpeg, timeout, disk full,
     *    shutdown, single-file remux failure).
     */
    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    /**
     * Runs an ffmpeg **stream-copy** ("remux") of [source] to [dest] and logs
     * the outcome.
     *
     * If [partBoundaries] is not empty, a concat list is built from them with
     * [buildPartConcatList] and ffmpeg reads [source] through the concat
     * demuxer (`file,subfile` protocols); otherwise [source] is remuxed as a
     * whole.
     *
     * Flags:
     *  - `-c copy` bitstream copy (no re-encoding);
     *  - `-avoid_negative_ts make_zero` shifts the output onto a zero-based
     *    timeline;
     *  - `+faststart` moves the `moov` atom to the front → the player can read
     *    the duration (and seek) immediately.
     */
    private fun runRemux(source: File, dest: File, partBoundaries: List<Long>, stopOnExit: Boolean): RemuxOutcome {
        // With [stopOnExit], an app shutdown aborts the remux.
        fun stoppedByExit() = stopOnExit && shuttingDown
        // Checked before ffmpeg is looked up, so no process or list file is created once shutdown
        // is signalled.
        if (stoppedByExit()) return RemuxOutcome.FAILED
        val startedAt = System.currentTimeMillis()
        val ffmpeg = findFfmpegPath() ?: return RemuxOutcome.FAILED
        // The list is a hidden file next to dest: dest movie.mp4 gives .movie.mp4.svd-concat.txt,
        // which the finally block deletes.
        val listFile = if (partBoundaries.isEmpty()) null else File(dest.parentFile, ".${dest.name}.svd-concat.txt")
        var process: Process? = null
        return try {
            val inputArgs = if (listFile == null) {
                listOf("-i", source.absolutePath)
            } else {
                // -safe 0 lets the list hold absolute paths, and the whitelist admits the subfile
                // protocol used to address byte ranges of source.
                listFile.writeText(buildPartConcatList(source.absolutePath, partBoundaries, source.length()))
                listOf("-f", "concat", "-safe", "0", "-protocol_whitelist", "file,subfile", "-i", listFile.absolutePath)
            }
            val command = listOf(ffmpeg, "-y") + inputArgs + listOf(
                "-c", "copy",
                "-avoid_negative_ts", "make_zero",
                "-movflags", "+faststart",
                dest.absolutePath,
            )
            // Merging stderr into stdout lets one reader see every ffmpeg diagnostic and keeps a
            // full stderr pipe from stalling the process.
            process = ProcessBuilder(command).redirectErrorStream(true).start()
            if (stopOnExit) {
                // Register the process and its files so that a shutdown can kill
                // it and clean up.
                activeRemuxes[process!!] = listOfNotNull(dest, listFile)
                // This second check covers a shutdown that ran between the first check and adding
                // the process to activeRemuxes.
                if (shuttingDown) process!!.destroyForcibly() // shutdown was signalled during registration
            }
            val counter = RemuxOutputCounter()
            // Read + count the output concurrently with the waitFor; the reader
            // ends by itself at EOF once the process has exited.
            val reader = CompletableFuture.runAsync {
                runCatching {
                    process!!.inputStream.bufferedReader().forEachLine { counter.consume("yt-dlp", it) }
                }
            }
            // Scale the timeout with the file size.
            val timeoutSec = remuxTimeoutSeconds(source.length())
            // Returns false if ffmpeg is still running when the size-scaled timeout expires.
            val finished = process!!.waitFor(timeoutSec, TimeUnit.SECONDS)
            if (!finished) {
                process!!.destroyForcibly()
                // A short wait so the killed process releases dest before the delete retries
                // begin.
                runCatching { process!!.waitFor(15, TimeUnit.SECONDS) }
                // Remove the incomplete output.
                dest.deleteWithRetry(5, 1000L)
                DebugLog.log("yt-dlp", "remux timed out after ${timeoutSec}s: ${source.name} (${source.length() / 1024 / 1024}MB)")
                if (dest.exists()) DebugLog.log("yt-dlp", "remux leftover could not be deleted: ${dest.name}")
                return RemuxOutcome.FAILED
            }
            // Give the reader a moment to drain the buffered output.
            runCatching { reader.get(5, TimeUnit.SECONDS) }
            val summary = counter.summary()
            // Demuxer errors count only in concat mode, while a whole-file remux is judged on exit
            // code and output size alone.
            val incomplete = listFile != null && summary.demuxErrors > 0
            // Success = exit 0, a non-empty output file and, for a concat list,
            // no demuxer errors.
            val ok = process!!.exitValue() == 0 &&
                dest.let { it.exists() && it.length() > 0L } &&
                !incomplete
            // N boundaries split source into N+1 parts, so two boundaries are logged as parts(3).
            val mode = if (listFile != null) "parts(${partBoundaries.size + 1})" else "whole"
            DebugLog.logProcessOutput(
                "yt-dlp",
                "remux ${source.name} mode=$mode exit=${process!!.exitValue()} ok=$ok"
                    + " discontinuity=${summary.discontinuity} nonMonotonic=${summary.nonMonotonic}"
                    + " demuxErrors=${summary.demuxErrors} noSpace=${summary.noSpace}"
                    + " size=${dest.length()}/${source.length()}"
                    + " took=${(System.currentTimeMillis() - startedAt) / 1000}s",
                summary.firstLines,
            )
            // Removes a failed or empty output so it can never pass for a finished file.
            if (!ok) dest.delete()
            // Branch order matters: shutdown and a full disk are checked before concat mode, so
            // they never yield PART_FAILURE.
            when {
                ok -> RemuxOutcome.OK
                stoppedByExit() -> RemuxOutcome.FAILED // process was killed by the shutdown
                // A full disk is not a broken-part failure.
                summary.noSpace > 0 -> RemuxOutcome.FAILED
                listFile == null -> RemuxOutcome.FAILED
                else -> RemuxOutcome.PART_FAILURE
            }
        } catch (e: Exception) {
            // Never leave an orphaned ffmpeg running on a start/read error.
            process?.let {
                if (it.isAlive) { it.destroyForcibly(); runCatching { it.waitFor(5, TimeUnit.SECONDS) } }
            }
            runCatching { if (dest.exists()) dest.delete() }
            DebugLog.log("yt-dlp", "remux exception: ${e.javaClass.simpleName}: ${e.message}")
            // Mirrors the when above: concat mode gives PART_FAILURE unless a shutdown or an
            // interrupt caused the exception.
            if (listFile != null && !stoppedByExit() && e !is InterruptedException) RemuxOutcome.PART_FAILURE else RemuxOutcome.FAILED
        } finally {
            // Runs on every path, including the early timeout return, so activeRemuxes never keeps
            // a finished process.
            process?.let { activeRemuxes.remove(it) }
            if (listFile != null) runCatching { listFile.delete() }
        }
    }

    /** Deletes leftover intermediate files (`.part`, `.ytdl`, `.part-Frag`) next to [sourceFile]. */
    private fun cleanupRelatedTempFiles(sourceFile: File) {
        // A file without a parent directory has nothing next to it to scan.
        val parent = sourceFile.parentFile ?: return
        val base = sourceFile.nameWithoutExtension
        // For video.mp4 the base is video, so video.mp4.part and video.f137.mp4.part-Frag3 both
        // match; a null listing deletes nothing.
        parent.listFiles()?.forEach { candidate ->
            if (candidate.name.startsWith(base) &&
                (candidate.name.endsWith(".part") || candidate.name.endsWith(".ytdl") || candidate.name.contains(".part-Frag"))
            ) {
                candidate.delete()
            }
        }
    }

    override fun cancel() {
        // Set first, so the request is recorded even when no process exists yet.
        cancelRequested = true
        val proc = currentProcess
        if (proc == null) {
            // No process yet: prevent a subsequent start.
            userStoppedLive = true
            return
        }

        if (isLiveDownloading) {
            // Explicit stop of a live download by the user.
            userStoppedLive = true
            sendGracefulStop(proc)
            scheduleForcedKillFallback(proc)
        } else {
            destroyForciblyWithDescendants(proc)
        }
    }

    /** Sends a SIGINT to the process (or destroy() on Windows or if sending fails). */
    private fun sendGracefulStop(proc: Process) {
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        if (!isWindows) {
            try {
                // SIGINT lets yt-dlp handle the interrupt and finish the file; waitFor waits only
                // for the kill command, not for the target.
                Runtime.getRuntime().exec(arrayOf("kill", "-INT", proc.pid().toString())).waitFor()
                return
            } catch (_: Exception) { /* fall through to destroy() */ }
        }
        // Capture the descendants before destroying the parent:
        // Process.destroy() on Windows = TerminateProcess. It does NOT reach
        // the child processes.
        val descendants = captureDescendants(proc)
        // The snapshot is taken before this call, because afterwards the children may no longer be
        // reachable through the parent.
        proc.destroy()
        descendants.forEach { runCatching { it.destroyForcibly() } }
    }

    /** Guardrail: if after 5s the process is still active (the signal was ignored) → destroyForcibly. */
    private fun scheduleForcedKillFallback(proc: Process) {
        // Capture the descendants now, before the timer fires.
        val descendants = captureDescendants(proc)
        fallbackTimer?.cancel()
        // A daemon timer thread, so a pending fallback never keeps the JVM alive.
        val t = Timer(true)
        t.schedule(
            object : TimerTask() {
                override fun run() {
                    // If the process exited in time, the timer does nothing.
                    if (proc.isAlive) {
                        // The snapshot taken at scheduling time still reaches children that
                        // proc.descendants() can no longer find after the parent exits.
                        descendants.forEach { runCatching { it.destroyForcibly() } }
                        destroyForciblyWithDescendants(proc)
                    }
                }
            },
            5_000,
        )
        fallbackTimer = t
    }

    private fun captureDescendants(proc: Process): List<ProcessHandle> = try {
        // Any failure to list descendants yields an empty list, so callers simply kill fewer
        // processes.
        proc.descendants().collect(Collectors.toList())
    } catch (_: Exception) { emptyList() }

    /** Forcibly kills the process AND its descendants (yt-dlp → ffmpeg), so that
     *  no ffmpeg is left running as an orphan. */
    private fun destroyForciblyWithDescendants(proc: Process) {
        try {
            // Children are killed first, while the parent is still alive and the tree can still be
            // walked.
            proc.descendants().forEach { it.destroyForcibly() }
        } catch (_: Exception) {
            /* ignore */
        }
        proc.destroyForcibly()
    }

    override fun awaitLiveFinalize(timeoutMs: Long) {
        val latch = liveFinalizeLatch ?: return
        try {
            // The await result is ignored, so the caller carries on after a timeout exactly as
            // after finalisation.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt()
        }
    }

    /** Renames `.part` files in [downloadDir] to their final name, unless a file of that name already exists. */
    private fun restorePartFiles(downloadDir: File) {
        try {
            // listFiles returns null for a missing or unreadable directory, and then nothing is
            // renamed.
            downloadDir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".part") }
                ?.forEach { part ->
                    val restored = File(part.parentFile, part.name.removeSuffix(".part"))
                    // An existing final file wins and the .part file stays, and a failed renameTo
                    // is silently ignored.
                    if (!restored.exists()) part.renameTo(restored)
                }
        } catch (_: Exception) {
            /* ignore */
        }
    }

}
