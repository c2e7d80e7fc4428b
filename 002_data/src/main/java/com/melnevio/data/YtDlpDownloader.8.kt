/*
 * Runs the file side of yt-dlp jobs: it creates a per-job temp directory under the output
 * directory's .svd-tmp folder, then places the finished file and removes that directory. A file is
 * placed either by appending it onto an existing recording or by moving it into the output
 * directory, with an optional remux to mp4 when the volume has room. Placement finds its source
 * through findDownloadedSource, so every path works even when yt-dlp reported no file path. All
 * instances share the companion's set of active temp dirs; each instance keeps the last placed
 * live path and the registered live pid in volatile fields.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.stopsRetryChain
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

class YtDlpDownloader : Downloader {
    /** Absolute path of the file [placeLiveRecording] last placed. */
    @Volatile
    var lastPlacedLivePath: String? = null
        private set

    /**
     * PART_FAILURE lets remuxTsToMp4 retry as a whole-file remux, while FAILED ends the remux at
     * once.
     */
    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    /** Pid of the live-recording yt-dlp process registered by [registerLiveProcess]. */
    @Volatile
    private var registeredLivePid: Long? = null

    private fun registerLiveProcess(process: Process, downloadDir: File) {
        // When the OS reports no start instant, the process is not registered and
        // registeredLivePid keeps its old value.
        val start = process.info().startInstant().map { it.toEpochMilli() }.orElse(null) ?: return
        liveProcessRegistry.add(RecordedProcess(process.pid(), start, downloadDir.canonicalPath))
        registeredLivePid = process.pid()
    }

    /** Emit the terminal error for a permanently-futile failure, linking
     *  the original attempt's failure when this retry had one. Returns true
     *  when the error was emitted. */
    private suspend fun emitIfRetryFutile(
        result: DownloadResult,
        collector: FlowCollector<DownloadState>,
        first: DownloadResult?
    ): Boolean {
        // A result with no error code is never treated as futile.
        val code = result.errorCode ?: return false
        if (!code.stopsRetryChain) return false
        // The message falls back to the code's name, and the first attempt's message and code are
        // null when there was no earlier attempt.
        collector.emit(DownloadState.Error(
            result.errorMessage ?: code.name,
            result.errorDetail,
            code,
            first?.errorMessage,
            first?.errorCode
        ))
        return true
    }

    /** Discard a live recording that came out too short, removing its temp dir. */
    private fun discardTooShortRecording(downloadDir: File, exitCode: Int): DownloadResult {
        DebugLog.log("yt-dlp", "live recording too short (exit=$exitCode): discarded")
        // Deleting the temp dir removes the recording with it, so the result carries a null path
        // but is still marked partial.
        cleanupHiddenTempDir(downloadDir)
        return DownloadResult(
            false,
            null,
            "녹화분이 너무 짧아 저장하지 않았습니다",
            isPartial = true,
            errorCode = DownloadErrorCode.RECORDING_TOO_SHORT
        )
    }

    private fun findDownloadedSource(sourceFilePath: String?, downloadDir: File): File? {
        if (sourceFilePath != null) {
            val p = File(sourceFilePath)
            // An explicit path wins only if that file still exists; otherwise the directory is
            // scanned.
            if (p.exists()) return p
        }
        // Picks the newest matching media file by modification time, so a.ts at 100 loses to b.mp4
        // at 200; the result is null when nothing matches or the directory can't be listed.
        return downloadDir.listFiles()?.filter { f ->
            f.isFile && f.extension in listOf("mp4", "mp3", "webm", "mkv", "ts")
        }?.maxByOrNull { it.lastModified() }
    }

    /** Per-job temp directory under [outputDir]/.svd-tmp, so it stays on
     *  the same filesystem as the output. */
    private fun createHiddenTempDir(outputDir: String): File {
        val base = File(outputDir, ".svd-tmp")
        // Remove stale temp dirs left behind by earlier jobs.
        try {
            val now = System.currentTimeMillis()
            base.listFiles()?.forEach { dir ->
                if (dir.isDirectory) {
                    // A directory's age is its newest file's time, or the directory's own time
                    // when it holds no files.
                    val newest = dir.walkTopDown()
                        .filter { it.isFile }
                        .maxOfOrNull { it.lastModified() }
                        ?: dir.lastModified()
                    // Whether a dir that still holds a recoverable live recording is kept is left
                    // to shouldDeleteStaleTempDir.
                    if (shouldDeleteStaleTempDir(newest, now, containsRecoverableLiveRecording(dir))) {
                        dir.deleteRecursively()
                    }
                }
            }
        } catch (e: Exception) {}
        // The name is the first eight characters of a random UUID.
        val jobDir = File(base, UUID.randomUUID().toString().take(8))
        jobDir.mkdirs()
        // Stored in canonical form, matching what cleanupHiddenTempDir removes.
        activeTempDirs.add(jobDir.canonicalPath)
        try {
            // Windows-only (NTFS hidden flag); silently ignored elsewhere.
            java.nio.file.Files.setAttribute(base.toPath(), "dos:hidden", true)
        } catch (e: Exception) {}
        return jobDir
    }

    /** Delete the temp dir and, when it was its output dir's last job
     *  slot, the now-empty `.svd-tmp` root. */
    private fun cleanupHiddenTempDir(downloadDir: File) {
        try {
            activeTempDirs.remove(downloadDir.canonicalPath)
            downloadDir.deleteRecursively()
            val base = downloadDir.parentFile
            if (base != null && base.name == ".svd-tmp") {
                // A null listing counts as empty, and delete only succeeds on an empty directory,
                // so other jobs' dirs keep the root alive.
                if (base.listFiles()?.isEmpty() != false) base.delete()
            }
        } catch (e: Exception) {}
    }

    /** Place a finished live recording: append it onto the options' append
     *  target when one is set, otherwise move it into the output dir. */
    private fun placeLiveRecording(
        options: DownloadOptions,
        destinationFile: String?,
        downloadDir: File
    ): String? {
        // With an append target the recording is added to it; otherwise it becomes a new
        // uniquified file, remuxed unless deferRemux is set.
        val placedPath = if (options.appendToPath != null) {
            appendRecordingTo(destinationFile, downloadDir, options.appendToPath, options.outputDir)
        } else {
            moveToFinalDestination(
                destinationFile, downloadDir, options.outputDir, uniquify = true,
                remuxToMp4 = !options.deferRemux
            ).also { placed ->
                // A fresh file: drop any stale part index left under its name.
                if (options.deferRemux && placed != null) {
                    // Only deferred-remux files get their part index cleared here.
                    SessionPartIndex.clear(File(placed))
                }
            }
        }
        placedPath?.let { lastPlacedLivePath = it }
        return placedPath
    }

    /** Append the downloaded recording onto [targetPath], recording the part
     *  boundary first. Returns the target path on success; when the target
     *  is missing or the append fails, the recording is kept as its own file
     *  instead. */
    private fun appendRecordingTo(
        sourceFilePath: String?,
        downloadDir: File,
        targetPath: String,
        outputDir: String,
    ): String? {
        // Without a locatable source nothing is placed and null is returned.
        val source = findDownloadedSource(sourceFilePath, downloadDir)
            ?: return null
        val target = File(targetPath)
        if (!target.exists()) {
            // Target missing — start a new file here.
            DebugLog.log("yt-dlp", "append target missing, starting new file: ${target.name}")
            // The missing target's index is cleared, and so is the index of the placed path, which
            // can differ after uniquifying.
            SessionPartIndex.clear(target)
            val finalPath = moveToFinalDestination(
                sourceFilePath, downloadDir, outputDir, uniquify = true
            )
            if (finalPath != null) {
                SessionPartIndex.clear(File(finalPath))
            }
            return finalPath
        }
        return try {
            // The size is read before the source is deleted, for the log line.
            val sourceSize = source.length()
            // The boundary is the target's length before appending: a 500-byte target gives a
            // boundary at 500, where the appended bytes begin.
            SessionPartIndex.recordBoundary(
                target, target.length()
            )
            // Opened in append mode, so the existing bytes stay in front.
            FileOutputStream(target, true).use { output ->
                FileInputStream(source).use { input ->
                    input.copyTo(output)
                }
            }
            source.delete()
            cleanupRelatedTempFiles(source)
            DebugLog.log(
                "yt-dlp",
                "appended ${sourceSize / 1024 / 1024}MB to ${target.name}"
            )
            target.absolutePath
        } catch (e: Exception) {
            DebugLog.log(
                "yt-dlp",
                "append failed (${e.message}) — keeping this part as its own file"
            )
            // On any exception the recording is moved as its own uniquified file, and that path is
            // returned.
            moveToFinalDestination(sourceFilePath, downloadDir, outputDir, uniquify = true)
        }
    }

    private fun moveToFinalDestination(
        sourceFilePath: String?,
        downloadDir: File,
        outputDir: String,
        uniquify: Boolean = false,
        remuxToMp4: Boolean = false
    ): String? {
        val sourceFile = findDownloadedSource(sourceFilePath, downloadDir) ?: return null

        val destDir = File(outputDir)
        if (!destDir.exists()) destDir.mkdirs()

        // A source already inside the output dir is returned where it is, with no move or remux.
        if (sourceFile.parentFile?.absolutePath == destDir.absolutePath) {
            cleanupRelatedTempFiles(sourceFile)
            return sourceFile.absolutePath
        }

        val destFile = if (uniquify) {
            // The name is changed until no file in the destination dir has it.
            val name = uniquifyFileName(sourceFile.name) { File(destDir, it).exists() }
            File(destDir, name)
        } else {
            // Without uniquify, an existing file of the same name is deleted first.
            File(destDir, sourceFile.name).also { if (it.exists()) it.delete() }
        }

        // Remux only when the destination volume has room for it.
        val enoughSpaceForRemux = runCatching {
            hasSpaceForRemux(
                destFile.parentFile?.usableSpace ?: 0L,
                sourceFile.length(),
            )
        }.getOrDefault(false)
        if (remuxToMp4 && enoughSpaceForRemux &&
            sourceFile.extension.lowercase() in listOf("mp4", "ts")
        ) {
            // The target keeps the name with an .mp4 extension, so x.ts becomes x.mp4; with
            // uniquify, a taken name is made unique.
            val mp4Dest = if (destFile.extension.lowercase() == "mp4") destFile
            else File(destFile.parentFile, destFile.nameWithoutExtension + ".mp4")
                .let { cand ->
                    if (uniquify && cand.exists()) {
                        File(
                            destFile.parentFile,
                            uniquifyFileName(cand.name) { File(destFile.parentFile, it).exists() }
                        )
                    } else cand
                }
            // On success the source and its related temp files go, and the mp4 path is the result.
            if (remuxThenPlace(sourceFile, mp4Dest) { input, output -> remuxTsToMp4(input, output) }) {
                sourceFile.delete()
                cleanupRelatedTempFiles(sourceFile)
                return mp4Dest.absolutePath
            }
            // Remux failed — the source is moved as is below.
        }

        return try {
            // When rename fails, for example across volumes, the file is copied with overwrite and
            // the source deleted.
            if (!sourceFile.renameTo(destFile)) {
                sourceFile.copyTo(destFile, overwrite = true)
                sourceFile.delete()
            }
            cleanupRelatedTempFiles(sourceFile)
            destFile.absolutePath
        } catch (e: Exception) {
            // If the move throws, the caller's original path argument is returned, which may be
            // null.
            sourceFilePath
        }
    }

    /** Remux [source] into [dest]: a part-aware remux first when
     *  [partBoundaries] are given, falling back to a whole-file remux when
     *  a part fails. Returns true on success. */
    private fun remuxTsToMp4(
        source: File,
        dest: File,
        partBoundaries: List<Long> = emptyList(),
        stopOnExit: Boolean = false,
    ): Boolean {
        // Part-aware remux first.
        if (partBoundaries.isNotEmpty()) {
            // The part-aware pass runs only when boundaries are given.
            when (runRemux(source, dest, partBoundaries, stopOnExit)) {
                RemuxOutcome.OK -> return true
                RemuxOutcome.FAILED -> return false
                RemuxOutcome.PART_FAILURE -> {
                    DebugLog.log(
                        "yt-dlp",
                        "part-aware remux failed, falling back to whole-file remux: ${source.name}"
                    )
                }
            }
        }
        // This whole-file pass passes no boundaries, and only OK counts as success.
        return runRemux(source, dest, emptyList(), stopOnExit) == RemuxOutcome.OK
    }

  companion object {
    /**
     * Shared by every instance and synchronized, because jobs may start and clean up on different
     * threads; it holds canonical paths of job dirs in use.
     */
    private val activeTempDirs = java.util.Collections.synchronizedSet(mutableSetOf<String>())
  }
}
