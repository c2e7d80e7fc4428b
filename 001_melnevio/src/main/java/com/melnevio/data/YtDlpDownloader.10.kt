/*
 * Decides where a downloaded file ends up. Each download works in its own randomly named subfolder
 * under a hidden ".svd-tmp" base inside the output folder. The finished file is then moved out,
 * remuxed to MP4, or appended onto an earlier recording. createHiddenTempDir prunes stale
 * subfolders and adds the new one to a shared set, and cleanupHiddenTempDir removes it again, so
 * each download needs both calls. findDownloadedSource locates the output for both the move and
 * the append paths, and placeLiveRecording chooses between those two paths.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.stopsRetryChain
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

class YtDlpDownloader : Downloader {

    companion object {
        /**
         * Canonical paths of temp folders created in this process. It lives in the companion
         * object, so all instances share it. createHiddenTempDir adds entries and
         * cleanupHiddenTempDir removes them.
         */
        private val activeTempDirs = mutableSetOf<String>()

        private const val TAG = "yt-dlp"

        /**
         * Headroom of 50 × 1024 × 1024 = 52,428,800 bytes that must be free on top of the source
         * size before a remux is attempted.
         */
        internal const val MIN_FREE_BYTES: Long = 50L * 1024L * 1024L
    }

    @Volatile
    private var registeredLivePid: Long? = null

    /**
     * Outcome of runRemux. PART_FAILURE makes remuxTsToMp4 try again as a single whole-file remux,
     * while FAILED ends the attempt.
     */
    private enum class RemuxOutcome { OK, PART_FAILURE, FAILED }

    private fun registerLiveProcess(process: Process, downloadDir: File) {
        // If the process start instant cannot be read, the method returns early. Nothing is added
        // to liveProcessRegistry and registeredLivePid keeps its previous value.
        val startMs = process.info().startInstant()
            .map { it.toEpochMilli() }
            .orElse(null) ?: return
        liveProcessRegistry.add(
            RecordedProcess(
                process.pid(),
                startMs,
                downloadDir.canonicalPath,
            )
        )
        registeredLivePid = process.pid()
    }

    private suspend fun emitIfRetryFutile(
        result: DownloadResult,
        collector: FlowCollector<DownloadState>,
    ): Boolean {
        // Returns true only after emitting an Error state for a code whose stopsRetryChain is set.
        // The message falls back to the code's name when the result has none. False means nothing
        // was emitted.
        val code = result.errorCode ?: return false
        if (!code.stopsRetryChain) return false
        collector.emit(
            DownloadState.Error(
                result.errorMessage ?: code.name,
                result.errorDetail,
                code,
            )
        )
        return true
    }

    private fun discardTooShortRecording(downloadDir: File, exitCode: Int): DownloadResult {
        DebugLog.log(TAG, "live recording too short (exit=$exitCode): discarded")
        // The whole temp download folder is deleted, so nothing from the short recording reaches
        // the output folder.
        cleanupHiddenTempDir(downloadDir)
        return DownloadResult(
            false,
            null,
            "\ub179\ud654\ubd84\uc774 \ub108\ubb34 \uc9e7\uc544 \uc800\uc7a5\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4",
            isLiveRecording = true,
            errorCode = DownloadErrorCode.RECORDING_TOO_SHORT,
        )
    }

    private fun findDownloadedSource(
        sourceFilePath: String?,
        downloadDir: File,
    ): File? {
        // A reported path wins only if the file still exists. Otherwise the most recently modified
        // mp4, mp3, webm, mkv or ts file directly inside the folder is used. The result is null
        // when there is none or the folder cannot be listed.
        sourceFilePath?.let { path ->
            val f = File(path)
            if (f.exists()) return f
        }
        return downloadDir.listFiles()
            ?.filter {
                it.isFile &&
                    it.extension in setOf("mp4", "mp3", "webm", "mkv", "ts")
            }
            ?.maxByOrNull { it.lastModified() }
    }

    private fun createHiddenTempDir(outputDir: String): File {
        val hiddenBase = File(outputDir, ".svd-tmp")
        try {
            val nowMs = System.currentTimeMillis()
            // Each existing subfolder is judged by its newest file's modification time, or the
            // folder's own time when it holds no files. shouldDeleteStaleTempDir is also told
            // whether the folder contains a recoverable live recording. Errors while pruning are
            // ignored, so a new folder is still created.
            hiddenBase.listFiles()?.forEach { entry ->
                if (!entry.isDirectory) return@forEach
                val newest = entry.walkTopDown()
                    .filter { it.isFile }
                    .maxOfOrNull { it.lastModified() } ?: entry.lastModified()
                if (shouldDeleteStaleTempDir(newest, nowMs, containsRecoverableLiveRecording(entry))) {
                    entry.deleteRecursively()
                }
            }
        } catch (e: Exception) {
        }
        // The name is the first eight hex characters of a random UUID, such as "3f2a9c1b".
        val uniqueDir = File(hiddenBase, UUID.randomUUID().toString().take(8))
        uniqueDir.mkdirs()
        activeTempDirs.add(uniqueDir.canonicalPath)
        try {
            // The dos:hidden attribute exists only on DOS-style file systems. Elsewhere the call
            // throws and the error is ignored.
            Files.setAttribute(hiddenBase.toPath(), "dos:hidden", true)
        } catch (e: Exception) {
        }
        return uniqueDir
    }

    private fun cleanupHiddenTempDir(downloadDir: File) {
        try {
            // The path is removed from the shared set before deletion. Every error here is
            // swallowed, so cleanup never throws to the caller.
            activeTempDirs.remove(downloadDir.canonicalPath)
            downloadDir.deleteRecursively()
            // Drop the shared hidden base once no temp dirs are left in it.
            downloadDir.parentFile?.let { base ->
                if (base.name == ".svd-tmp" && base.listFiles().isNullOrEmpty()) {
                    base.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun placeLiveRecording(
        options: DownloadOptions,
        destinationFile: String?,
        downloadDir: File,
    ): String? {
        // When appendToPath is set, the recording is appended to that file and the normal move is
        // skipped entirely.
        options.appendToPath?.let { target ->
            return appendRecordingTo(destinationFile, downloadDir, target, options.outputDir)
        }
        val placed = moveToFinalDestination(
            sourceFilePath = destinationFile,
            downloadDir = downloadDir,
            outputDir = options.outputDir,
            uniquifyIfExists = true,
            remuxToMp4 = !options.deferRemux,
        )
        // With deferred remux, the file is placed without conversion and SessionPartIndex.clear is
        // called for the placed path.
        if (options.deferRemux && placed != null) {
            SessionPartIndex.clear(File(placed))
        }
        return placed
    }

    private fun appendRecordingTo(
        sourceFilePath: String?,
        downloadDir: File,
        targetPath: String,
        outputDir: String,
    ): String? {
        val source = findDownloadedSource(sourceFilePath, downloadDir) ?: return null
        val target = File(targetPath)
        // If the target has vanished, the part is moved out as a new, uniquely named file without
        // remux. SessionPartIndex.clear runs for both the missing target and the new file.
        if (!target.exists()) {
            DebugLog.log(TAG, "append target missing, starting new file: ${target.name}")
            SessionPartIndex.clear(target)
            val moved = moveToFinalDestination(
                sourceFilePath = sourceFilePath,
                downloadDir = downloadDir,
                outputDir = outputDir,
                uniquifyIfExists = true,
                remuxToMp4 = false,
            )
            moved?.let { SessionPartIndex.clear(File(it)) }
            return moved
        }
        return try {
            // The size is read before the copy because the source is deleted afterwards. In the
            // log, 157,286,400 bytes divided by 1024 twice prints "150MB".
            val appendedBytes = source.length()
            // The target's current length is recorded before appending, so it marks where the new
            // part begins. For example, a 100 MB target records 104,857,600.
            SessionPartIndex.recordBoundary(target, target.length())
            FileOutputStream(target, true).use { out ->
                source.inputStream().use { it.copyTo(out) }
            }
            source.delete()
            cleanupRelatedTempFiles(source)
            DebugLog.log(TAG, "appended ${appendedBytes / 1024 / 1024}MB to ${target.name}")
            target.absolutePath
        } catch (error: Exception) {
            // If the append fails, this part is moved out as a separate unremuxed file rather than
            // being lost.
            DebugLog.log(TAG, "append failed (${error.message}) — keeping this part as its own file")
            moveToFinalDestination(
                sourceFilePath = sourceFilePath,
                downloadDir = downloadDir,
                outputDir = outputDir,
                uniquifyIfExists = true,
                remuxToMp4 = false,
            )
        }
    }

    private fun moveToFinalDestination(
        sourceFilePath: String?,
        downloadDir: File,
        outputDir: String,
        uniquifyIfExists: Boolean = false,
        remuxToMp4: Boolean = false,
    ): String? {
        val src = findDownloadedSource(sourceFilePath, downloadDir) ?: return null
        val destDir = File(outputDir)
        if (!destDir.exists()) destDir.mkdirs()

        // The file already sits in the output folder, so only the related temp files are cleaned
        // up.
        if (src.parentFile?.absolutePath == destDir.absolutePath) {
            cleanupRelatedTempFiles(src)
            return src.absolutePath
        }

        // Uniquifying picks a free name. Otherwise an existing file with the same name is deleted
        // first so renameTo can take its place.
        val naiveDestFile = if (uniquifyIfExists) {
            val uniqueName = uniquifyFileName(src.name) { name ->
                File(destDir, name).exists()
            }
            File(destDir, uniqueName)
        } else {
            File(destDir, src.name).also {
                if (it.exists()) it.delete()
            }
        }
        // Remuxing writes a second copy, so require the source size plus headroom.
        val remuxSpaceOk = runCatching { (naiveDestFile.parentFile?.usableSpace ?: 0L) > src.length() + MIN_FREE_BYTES }
            .getOrDefault(false)
        // Remux runs only for mp4 or ts sources and only if the space check passed. For example, a
        // 1 GiB ts file needs more than 1 GiB plus 50 MiB free.
        val wantsRemux = remuxToMp4 &&
            src.extension.lowercase() in listOf("mp4", "ts") &&
            remuxSpaceOk

        // A non-mp4 destination takes the .mp4 extension, so "live.ts" becomes "live.mp4", or a
        // free variant of that name when uniquifying.
        val destFile = if (wantsRemux && naiveDestFile.extension.lowercase() != "mp4") {
            val candidate = File(naiveDestFile.parentFile, naiveDestFile.nameWithoutExtension + ".mp4")
            if (uniquifyIfExists && candidate.exists()) {
                File(naiveDestFile.parentFile, uniquifyFileName(candidate.name) { name ->
                    File(naiveDestFile.parentFile, name).exists()
                })
            } else {
                candidate
            }
        } else {
            naiveDestFile
        }

        if (wantsRemux && src.extension.lowercase() in listOf("mp4", "ts")) {
            // The temp file is only deleted once remuxThenPlace reports the MP4 was placed.
            if (remuxThenPlace(src, destFile) { input, output ->
                    remuxTsToMp4(input, output)
                }
            ) {
                src.delete()
                cleanupRelatedTempFiles(src)
                return destFile.absolutePath
            }
        }

        // Plain move: renameTo is tried first, then copy and delete when renaming fails, for
        // example across file systems. On an exception the original path is returned.
        return try {
            if (!src.renameTo(naiveDestFile)) {
                src.copyTo(naiveDestFile, overwrite = true)
                src.delete()
            }
            cleanupRelatedTempFiles(src)
            naiveDestFile.absolutePath
        } catch (e: Exception) {
            sourceFilePath
        }
    }

    private fun remuxTsToMp4(source: File, dest: File, partBoundaries: List<Long> = emptyList()): Boolean {
        // With part boundaries, a part-aware remux is tried first and falls back to a whole-file
        // remux on PART_FAILURE. The only call in this class passes no boundaries, so just the
        // whole-file remux runs.
        if (partBoundaries.isNotEmpty()) {
            when (runRemux(source, dest, partBoundaries)) {
                RemuxOutcome.OK -> return true
                RemuxOutcome.FAILED -> return false
                RemuxOutcome.PART_FAILURE -> DebugLog.log(
                    TAG,
                    "part-aware remux failed, falling back to whole-file remux: ${source.name}",
                )
            }
        }
        return runRemux(source, dest, emptyList()) == RemuxOutcome.OK
    }
}
