package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

// 합치기 엔진의 Flow 본체 — ffmpeg concat 으로 스트림을 복사해 합치고 -progress 출력으로 진행률을 알린다.
internal fun VideoMerger.mergeFlow(files: List<File>, outputDir: File): Flow<DownloadState> = flow {
    emit(DownloadState.Preparing)

    // Every file is probed before the checks run, so the reported index lines up with the files
    // list.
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
    // A file with no known duration adds zero, so the ratio can reach 1 before the output is
    // really finished.
    val totalMs = infos.fold(0L) { acc, info -> acc + (info.durationMs ?: 0L) }

    // 합침 관련 임시 파일은 출력 폴더에 숨김으로 생성 (시스템 temp 가 아니라)
    outputDir.mkdirs()
    // A random suffix lets several merges into the same folder run without clashing.
    val workDir = File(outputDir, ".svd-tmp/merge-${UUID.randomUUID().toString().take(8)}")
    workDir.mkdirs()
    try {
        val listFile = File(workDir, "list.txt").apply {
            writeText(buildConcatList(files.map { it.absolutePath }))
        }
        val tempOut = File(workDir, "merged.mp4")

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
        this@mergeFlow.process = process
        // The cancel flag may have been set before the process was stored, so a cancel that
        // arrived in that window is applied here.
        if (canceled) process.destroyForcibly()

        val log = StringBuilder()
        val startedAt = System.currentTimeMillis()
        var lastProgress = 0f
        emit(DownloadState.Merging(0f, null))
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val outMs = parseProgressOutTimeMs(line)
                if (outMs == null) {
                    // Only lines without '=' are kept, so the key=value lines from -progress stay
                    // out of the error text.
                    if (!line.contains('=')) log.append(line).appendLine()
                    return@forEach
                }
                // Progress never moves backwards, and a new state is only sent when the value
                // actually rises.
                val progress = maxOf(lastProgress, mergeProgress(outMs, totalMs))
                if (progress > lastProgress) {
                    lastProgress = progress
                    val eta = estimateRemainingSeconds(System.currentTimeMillis() - startedAt, progress)
                    emit(DownloadState.Merging(progress, eta))
                }
            }
        }
        // If ffmpeg runs past ten minutes it is killed, and the attempt is reported as a timeout.
        val finished = process.waitFor(10, TimeUnit.MINUTES)
        if (!finished) process.destroyForcibly()
        // A cancel is reported as CANCELED even when ffmpeg also failed or timed out, so it never
        // shows up as a merge error.
        if (canceled) {
            return@flow emit(DownloadState.Error("취소됨", errorCode = DownloadErrorCode.CANCELED))
        }
        // A zero exit code alone is not trusted; an empty or missing output file also counts as a
        // failure.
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
        // Coroutine cancellation kills ffmpeg and is rethrown rather than turned into an error
        // state.
        this@mergeFlow.process?.destroyForcibly()
        throw e
    } catch (e: Exception) {
        emit(failure(DownloadErrorCode.MERGE_FAILED, e.stackTraceToString()))
    } finally {
        this@mergeFlow.process = null
        workDir.deleteRecursively()
        // 비어 있으면 숨김 임시 폴더 상위(.svd-tmp)도 정리
        workDir.parentFile?.takeIf { it.listFiles().isNullOrEmpty() }?.delete()
    }
}
