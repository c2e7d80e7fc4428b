/*
 * Merges several videos into one with ffmpeg's concat demuxer, copying streams without
 * re-encoding. merge probes every file, stops with an Error state if the VideoMerge.kt checks
 * fail, then writes a list file in a private work directory and runs ffmpeg. Its progress lines
 * become Merging states with an ETA. The finished temporary file is then moved into the output
 * folder without overwriting anything. cancel can run on another thread and works through the
 * shared process and canceled fields.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * ffmpeg `-c copy` concat-demuxer 병합 (재인코딩 없음). 실행 중인 Process 를 보유해
 * cancel(=destroyForcibly) 할 수 있다. 임시 디렉터리는 결과 폴더 안에 두어
 * 결과 이동이 같은 볼륨 안에서 일어나게 한다.
 */
class VideoMerger(private val ffmpegPath: String) : MediaMerger {
    /**
     * Holds the running merge ffmpeg so cancel can kill it; it is volatile because cancel runs on
     * a different thread from the IO-dispatched flow.
     */
    @Volatile private var process: Process? = null
    @Volatile private var canceled = false

    override fun cancel() {
        canceled = true
        process?.destroyForcibly()
    }

    // 합치기 엔진의 Flow 본체 — ffmpeg concat 으로 스트림을 복사해 합치고 -progress 출력으로 진행률을 알린다.
    override fun merge(files: List<File>, outputDir: File): Flow<DownloadState> = flow {
        emit(DownloadState.Preparing)

        // Files are probed one after another before anything is written; a failed or timed-out
        // probe gives output with no Duration line, which the check reports as Unreadable.
        val infos = files.map { parseMediaInfo(probe(it)) }
        when (val check = checkMergeCompatibility(infos)) {
            MergeCheck.Ok -> Unit
            MergeCheck.TooFew ->
                return@flow emit(failure(DownloadErrorCode.MERGE_FAILED, "합칠 영상이 2개 이상 필요합니다"))
            is MergeCheck.Unreadable ->
                return@flow emit(
                    failure(
                        DownloadErrorCode.MERGE_FAILED,
                        "읽을 수 없는 파일: ${files[check.index].name}",
                    )
                )
            is MergeCheck.Mismatch -> {
                val i = check.index
                val detail = "${files.first().name}: ${infos.first().videoSignature} / ${infos.first().audioSignature}" +
                    "\n${files[i].name}: ${infos[i].videoSignature} / ${infos[i].audioSignature}"
                return@flow emit(failure(DownloadErrorCode.MERGE_INCOMPATIBLE, detail))
            }
        }
        // This is the total that progress is measured against; for example, parts of 60000 ms and
        // 90000 ms give 150000 ms.
        val totalMs = infos.fold(0L) { acc, info -> acc + (info.durationMs ?: 0L) }

        // 합침 관련 임시 파일은 출력 폴더에 숨김으로 생성 (시스템 temp 가 아니라)
        outputDir.mkdirs()
        // The random 8-character suffix keeps merges into the same folder from sharing a work
        // directory.
        val workDir = File(outputDir, "${YtDlpDownloader.HIDDEN_TEMP_DIR_NAME}/merge-${UUID.randomUUID().toString().take(8)}")
        workDir.mkdirs()
        try {
            val listFile = File(workDir, "list.txt").apply {
                writeText(buildConcatList(files.map { it.absolutePath }))
            }
            val tempOut = File(workDir, "merged.mp4")

            // -safe 0 allows absolute paths in the list, -map 0 keeps every input stream, and
            // -progress pipe:1 writes key=value lines to stdout, which also carries the log
            // because of redirectErrorStream.
            val cmd = listOf(
                ffmpegPath,
                "-hide_banner", "-nostats", "-y",
                "-f", "concat", "-safe", "0",
                "-i", listFile.absolutePath,
                "-map", "0",
                "-c", "copy",
                "-movflags", "+faststart",
                "-progress", "pipe:1",
                tempOut.absolutePath,
            )

            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            this@VideoMerger.process = process
            // Handles a cancel that arrived before the field was set, when there was no process to
            // kill yet.
            if (canceled) process.destroyForcibly()

            val log = StringBuilder()
            val startedAt = System.currentTimeMillis()
            var lastProgress = 0f
            emit(DownloadState.Merging(0f, null))
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val outMs = parseProgressOutTimeMs(line)
                    if (outMs == null) {
                        // Progress key=value lines are dropped; every other line is kept as the
                        // detail shown on failure.
                        if (!line.contains('=')) log.append(line).appendLine()
                        return@forEach
                    }
                    // maxOf stops progress from going backwards, and only increases are emitted;
                    // for example, out_time 75000 ms of 150000 ms gives 0.5.
                    val progress = maxOf(lastProgress, mergeProgress(outMs, totalMs))
                    if (progress > lastProgress) {
                        lastProgress = progress
                        // With 20000 ms elapsed at progress 0.5, the estimate is 20000 × 0.5 / 0.5
                        // / 1000 = 20 s.
                        val eta = estimateRemainingSeconds(System.currentTimeMillis() - startedAt, progress)
                        emit(DownloadState.Merging(progress, eta))
                    }
                }
            }
            // This is reached when stdout closes; the wait puts a limit on a process that has
            // stopped writing but has not yet exited.
            val finished = process.waitFor(10, TimeUnit.MINUTES)
            if (!finished) process.destroyForcibly()
            if (canceled) {
                return@flow emit(DownloadState.Error("취소됨", code = DownloadErrorCode.CANCELED))
            }
            // An exit code of 0 is not enough on its own, because the temporary output must also
            // exist and be non-empty.
            if (!finished || process.exitValue() != 0 || !tempOut.isFile || tempOut.length() == 0L) {
                val text = log.toString().ifBlank {
                    "ffmpeg exit ${if (finished) process.exitValue() else "timeout"}"
                }
                return@flow emit(failure(DownloadErrorCode.MERGE_FAILED, text))
            }
            val name = mergedFileName(files.first().name)
            val moved = placeWithoutOverwrite(tempOut, outputDir, name)
                ?: return@flow emit(
                    failure(DownloadErrorCode.MERGE_FAILED, "결과 파일을 저장 폴더로 옮기지 못했습니다: ${outputDir.absolutePath}")
                )
            emit(DownloadState.Merging(1f, 0))
            emit(DownloadState.Completed(moved.absolutePath))
        } catch (e: CancellationException) {
            // Kills ffmpeg when the collector is canceled, then rethrows so the cancellation still
            // propagates.
            this@VideoMerger.process?.destroyForcibly()
            throw e
        } catch (e: Exception) {
            emit(failure(DownloadErrorCode.MERGE_FAILED, e.stackTraceToString()))
        } finally {
            // Runs on every exit path, so list.txt and any leftover merged.mp4 are removed with
            // the work directory.
            this@VideoMerger.process = null
            workDir.deleteRecursively()
            // 비어 있으면 숨김 임시 폴더 상위(.svd-tmp)도 정리
            workDir.parentFile?.takeIf { it.listFiles().isNullOrEmpty() }?.delete()
        }
    }.flowOn(Dispatchers.IO)

    /** source 를 dir 안으로 ATOMIC_MOVE 로 옮기되 기존 파일은 덮어쓰지 않는다.
     *  이름이 선점되면(FileAlreadyExistsException) 새 이름으로 최대 20회 재시도하고, 실패하면 null. */
    private fun placeWithoutOverwrite(source: File, dir: File, fileName: String): File? {
        repeat(20) {
            val dest = File(dir, uniquifyFileName(fileName) { File(dir, it).exists() })
            try {
                // A name that becomes taken before the move and raises FileAlreadyExistsException
                // makes the loop try another name; any other error ends the attempts.
                Files.move(source.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
                return if (Files.exists(dest.toPath())) dest else null
            } catch (_: FileAlreadyExistsException) {
                // try next name
            } catch (_: Exception) {
                return null
            }
        }
        return null
    }

    /** 오류 코드에 맞는 안내 문구로 Error 상태를 만든다 */
    private fun failure(code: DownloadErrorCode, detail: String) = DownloadState.Error(
        if (code == DownloadErrorCode.MERGE_INCOMPATIBLE) "영상 형식이 달라 합칠 수 없습니다" else "합치기 실패",
        detail, code,
    )

    /** `ffmpeg -i FILE` 출력(stream info) 반환 — 실패하거나 시간 초과면 빈 문자열 */
    private fun probe(file: File): String = try {
        val pr = ProcessBuilder(ffmpegPath, "-hide_banner", "-i", file.absolutePath)
            .redirectErrorStream(true).start()
        // 출력을 별도로 읽으면서 타임아웃을 걸어 무기한 블록되지 않게 한다
        val out = CompletableFuture.supplyAsync { pr.inputStream.bufferedReader().readText() }
        // Output is read on another thread so a full pipe cannot stall the wait; after 30 s the
        // process is killed and the result is empty.
        if (!pr.waitFor(30, TimeUnit.SECONDS)) {
            pr.destroyForcibly(); ""
        } else out.get(5, TimeUnit.SECONDS)
    } catch (_: Exception) { "" }
}
