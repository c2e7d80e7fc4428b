package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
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
    @Volatile private var process: Process? = null
    @Volatile private var canceled = false

    override fun cancel() {
        canceled = true
        process?.destroyForcibly()
    }

    override fun merge(files: List<File>, outputDir: File): Flow<DownloadState> = flow {
        val infos = files.map { parseMediaInfo(probe(it)) }
        val check = checkMergeCompatibility(infos)
        // Only a Mismatch is reported as incompatible; too few or unreadable parts are reported as
        // unknown failures.
        if (check != MergeCheck.Ok) {
            val code = if (check is MergeCheck.Mismatch) DownloadErrorCode.MERGE_INCOMPATIBLE else DownloadErrorCode.UNKNOWN
            emit(failure(code, check.toString()))
            return@flow
        }
        // Total length is the sum of part durations; the compatibility check already required
        // every duration to be non-null.
        val total = infos.sumOf { it.durationMs ?: 0L }
        // Creating the temp directory inside outputDir keeps the later ATOMIC_MOVE on one volume.
        val tmpDir = Files.createTempDirectory(outputDir.toPath(), ".merge_")
        try {
            val listFile = File(tmpDir.toFile(), "list.txt")
            listFile.writeText(buildConcatList(files.map { it.absolutePath }))
            val tmpOut = File(tmpDir.toFile(), "merged.mp4")
            val started = System.currentTimeMillis()
            var lastEmit = 0L
            emit(DownloadState.Progress(0f))

            // "-safe 0" lets the list hold absolute paths, and "-progress pipe:1" writes
            // out_time_us lines to stdout, which are read below.
            val p = ProcessBuilder(
                ffmpegPath, "-hide_banner", "-y",
                "-f", "concat", "-safe", "0", "-i", listFile.absolutePath,
                "-c", "copy", "-progress", "pipe:1", "-nostats",
                tmpOut.absolutePath,
            ).redirectErrorStream(true).start()
            process = p
            // A cancel that landed between setting the flag and publishing the process would
            // otherwise find process null and leave ffmpeg running.
            if (canceled) p.destroyForcibly() // start 전에 cancel이 들어와도 프로세스가 남지 않게

            // Stderr is merged into stdout, so this loop drains all output and ffmpeg cannot block
            // on a full pipe.
            p.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val ms = parseProgressOutTimeMs(line)
                    if (ms != null) {
                        val now = System.currentTimeMillis()
                        // Progress is emitted at most every 500 ms to keep the flow from flooding
                        // collectors.
                        if (now - lastEmit >= 500) {
                            emit(DownloadState.Progress(mergeProgress(ms, total),
                                bytes = null, totalBytes = null,
                                etaSeconds = estimateRemainingSeconds(now - started, mergeProgress(ms, total))))
                            lastEmit = now
                        }
                    }
                }
            }
            val code = p.waitFor()
            process = null

            // Cancel is checked before the exit code because a forcibly destroyed ffmpeg also
            // exits nonzero.
            if (canceled) {
                emit(DownloadState.Error("병합 중단됨", "사용자가 병합을 중단했습니다.", DownloadErrorCode.CANCELLED))
                return@flow
            }
            if (code != 0) {
                emit(failure(DownloadErrorCode.MERGE_INCOMPATIBLE, "ffmpeg #$code"))
                return@flow
            }

            // 결과 폴더의 기존 파일을 덮어쓰지 않게 배치
            val mergedName = mergedFileName(files.first().name)
            val dest = placeWithoutOverwrite(tmpOut, outputDir, mergedName)
                ?: run {
                    emit(failure(DownloadErrorCode.UNKNOWN, "결과 이동 실패: $mergedName"))
                    return@flow
                }
            emit(DownloadState.Done(dest.absolutePath))
        } catch (e: Exception) {
            // Any exception kills a still-running ffmpeg so it cannot outlive the flow.
            process?.destroyForcibly()
            process = null
            if (canceled) {
                emit(DownloadState.Error("병합 중단됨", "사용자가 병합을 중단했습니다.", DownloadErrorCode.CANCELLED))
            } else {
                emit(failure(DownloadErrorCode.UNKNOWN, e.message ?: "병합 실패"))
            }
        } finally {
            // The temp directory is always removed; after a successful move it holds only the list
            // file.
            tmpDir.toFile().deleteRecursively()
        }
    }.flowOn(Dispatchers.IO)

    /** source 를 dir 안으로 ATOMIC_MOVE 로 옮기되 기존 파일은 덮어쓰지 않는다.
     *  이름이 선점되면(FileAlreadyExistsException) 새 이름으로 최대 20회 재시도하고, 실패하면 null. */
    private fun placeWithoutOverwrite(source: File, dir: File, fileName: String): File? {
        repeat(20) {
            // The name is picked by an exists() check first, but another writer can still take it,
            // which the FileAlreadyExistsException branch retries.
            val dest = File(dir, uniquifyFileName(fileName) { File(dir, it).exists() })
            try {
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
        // Waiting is bounded at 30 s and reading at a further 5 s; a hung probe yields an empty
        // string, which later parses as unreadable.
        if (!pr.waitFor(30, TimeUnit.SECONDS)) {
            pr.destroyForcibly(); ""
        } else out.get(5, TimeUnit.SECONDS)
    } catch (_: Exception) { "" }
}
