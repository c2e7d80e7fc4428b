/*
 * Runs the yt-dlp binary as an external process to download media, turning its output into a Flow
 * of DownloadState values. It also parses yt-dlp's format listing into a deduplicated, sorted list
 * of VideoFormat. download checks the binary and output directory, builds a command line, and
 * starts the process. A background reader pushes output lines into a channel, and a 100 ms polling
 * loop turns the newest line into progress. After exit, the exit code and a directory listing
 * choose the final state, and a finally block deletes this job's temp files and stops the process.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * yt-dlp 기반 다운로더 구현체
 */
class YtDlpDownloader(
    private val binManager: YtDlpBinManager
) : Downloader {

    /**
     * Works in stages: find the table header, parse each row, drop storyboard/mhtml rows, keep one
     * format per group, then sort; an empty result becomes an Error with NO_FORMATS rather than an
     * empty Success.
     */
    private fun parseFormats(output: String): FormatQueryResult {
        val formats = mutableListOf<VideoFormat>()
        val lines = output.lines()
        
        // 포맷 테이블 헤더 찾기 (ID EXT RESOLUTION...)
        var headerIndex = -1
        
        for ((index, line) in lines.withIndex()) {
            // The first line naming ID and EXT plus RESOLUTION or FILESIZE counts as the header,
            // and only lines after it are read as table rows.
            if (line.contains("ID") && line.contains("EXT") && (line.contains("RESOLUTION") || line.contains("FILESIZE"))) {
                headerIndex = index
                break
            }
        }
        
        // Without a header every line goes through the simpler regex parser, so the resulting
        // formats carry no file size or note.
        if (headerIndex == -1) {
            // 헤더가 없는 경우, 더 간단한 형식 시도
            for (line in lines) {
                val format = parseSimpleFormatLine(line)
                if (format != null) {
                    formats.add(format)
                }
            }
        } else {
            // Rows starting with the box-drawing dash are the separator under the header and are
            // skipped along with blank lines.
            for (i in headerIndex + 1 until lines.size) {
                val line = lines[i]
                
                // 빈 줄이나 구분선 건너뛰기
                if (line.isBlank() || line.startsWith("─")) continue
                
                // 포맷 라인 파싱
                val format = parseFormatLine(line)
                if (format != null) {
                    formats.add(format)
                }
            }
        }

        // 1. 스토리보드 및 mhtml 포맷 제외
        val filteredFormats = formats.filter { 
            // A format is dropped if its extension is mhtml or storyboard, or if its note or
            // resolution mentions storyboard in any case.
            val ext = it.extension
            ext !in listOf("mhtml", "storyboard") && 
            !it.note.contains("storyboard", ignoreCase = true) &&
            !it.resolution.contains("storyboard", ignoreCase = true)
        }

        // 2. 그룹화 로직: 동영상은 [해상도+확장자]별로 가장 큰 것 하나, 오디오는 [확장자]별로 가장 큰 것 하나 선택
        val groupedFormats = filteredFormats.groupBy { format ->
            if (format.isAudioOnly) {
                "audio_${format.extension}"
            } else {
                "${format.height}_${format.extension}"
            }
        }

        // Only the number is kept and the unit is discarded, so sizes are compared by their digits
        // alone; a missing size or one with no parsable digits counts as 0.0.
        fun VideoFormat.getSize(): Double {
            val sizeStr = fileSize ?: return 0.0
            // "~12.34MiB" or "12.34 MiB" -> 12.34
            val cleanStr = sizeStr.filter { it.isDigit() || it == '.' }
            return cleanStr.toDoubleOrNull() ?: 0.0
        }

        // groupBy never produces an empty group, so maxByOrNull always finds a format here.
        val uniqueFormats = groupedFormats.map { (_, group) ->
            // 그룹 내에서 용량이 가장 큰 것 선택
            group.maxByOrNull { it.getSize() } ?: group.first()
        }

        // 3. 정렬
        val sortedFormats = uniqueFormats.sortedWith(
            compareByDescending<VideoFormat> { !it.isAudioOnly } // 동영상 우선
                .thenByDescending { it.height }
        )
        
        // Descending on !isAudioOnly puts video (true) before audio (false), then higher height
        // first; audio rows all have height 0, so they keep their grouped order among themselves.
        return if (sortedFormats.isNotEmpty()) {
            FormatQueryResult.Success(sortedFormats)
        } else {
            FormatQueryResult.Error(
                message = "사용 가능한 포맷이 없습니다.",
                code = DownloadErrorCode.NO_FORMATS
            )
        }
    }

    /**
     * 포맷 라인 파싱 (표준 yt-dlp 테이블 형식)
     * 예: "ID    EXT   RESOLUTION FPS CH │   FILESIZE   TBR PROTO │ ..."
     */
    private fun parseFormatLine(line: String): VideoFormat? {
        // Columns of the yt-dlp table are separated by the vertical box character; the first
        // column holds ID, EXT, RESOLUTION, FPS and CH separated by whitespace.
        val parts = line.split("│").map { it.trim() }
        if (parts.isEmpty()) return null
        
        // 첫 번째 파트: ID EXT RESOLUTION FPS CH
        val header = parts[0].trim()
        val tokens = header.split(Regex("\\s+"))
        
        // A row needs at least an ID and an extension, and an ID made only of dashes is a
        // separator line, not a format.
        if (tokens.size < 2) return null
        
        val formatId = tokens[0]
        if (formatId.isBlank() || formatId.all { it == '-' }) return null
        
        val extension = tokens.getOrNull(1) ?: ""
        val resolution = tokens.getOrNull(2) ?: ""
        
        // 오디오 전용인지 확인
        val isAudioOnly = resolution.contains("audio", ignoreCase = true) || line.contains("audio only", ignoreCase = true)
        val isVideoOnly = line.contains("video only", ignoreCase = true)
        
        // 높이(pixel) 추출 (예: 1080p -> 1080, 1920x1080 -> 1080)
        val height = extractHeight(resolution)
        
        // 파일 사이즈 추출 (예: ~45.2MiB 또는 24.56 MiB)
        val sizeRegex = """~?\s*([\d.]+\s*[KMGT]?i?B)""".toRegex(RegexOption.IGNORE_CASE)
        // The size is taken from the second column, e.g. "~ 24.56 MiB  1234k https" yields "24.56
        // MiB" with the leading tilde and spaces removed.
        val fileSize = parts.getOrNull(1)?.let { 
            sizeRegex.find(it)?.groupValues?.get(1)?.trim()
        }
        
        // 마지막 파트에서 노트 추출 (예: mp4_dash, tiny)
        val note = parts.lastOrNull()?.substringAfterLast("│")?.trim() ?: ""
        
        // Audio-only rows are normalised to resolution "audio" and height 0, so they share one
        // grouping key per extension and sort after all video.
        return VideoFormat(
            formatId = formatId,
            extension = extension,
            resolution = if (isAudioOnly) "audio" else resolution,
            fileSize = fileSize,
            note = note,
            hasVideo = !isAudioOnly,
            hasAudio = !isVideoOnly,
            height = if (isAudioOnly) 0 else height
        )
    }

    /**
     * 간단한 포맷 라인 파싱 (대체 방식)
     */
    private fun parseSimpleFormatLine(line: String): VideoFormat? {
        // Captures ID, extension and a resolution that is either WxH or a single word, e.g. "137
        // mp4 1920x1080 ..." gives 137, mp4 and 1920x1080; lines not matching this shape are
        // ignored.
        val regex = """^(\S+)\s+(\w+)\s+(\d+x\d+|\w+)""".toRegex()
        val match = regex.find(line.trim()) ?: return null
        
        val formatId = match.groupValues[1]
        val extension = match.groupValues[2]
        val resolution = match.groupValues[3]
        val isAudioOnly = resolution.contains("audio", ignoreCase = true)
        val isVideoOnly = line.contains("video only", ignoreCase = true)
        
        return VideoFormat(
            formatId = formatId,
            extension = extension,
            resolution = resolution,
            fileSize = null,
            note = "",
            hasVideo = !isAudioOnly,
            hasAudio = !isVideoOnly
        )
    }

    /**
     * 해상도 문자열에서 높이(height) 추출
     */
    private fun extractHeight(resolution: String): Int {
        // 예: 1920x1080 -> 1080, 1080p -> 1080
        val regex = """(\d+)(?:x(\d+)|p)""".toRegex()
        // For "1920x1080" the second group is 1080 and is used; for "720p" the second group is
        // empty, toIntOrNull gives null, and the first group 720 is used; with no match the result
        // is 0.
        val match = regex.find(resolution)
        return match?.let { 
            it.groupValues[2].toIntOrNull() ?: it.groupValues[1].toIntOrNull() ?: 0 
        } ?: 0
    }

    /**
     * Always emits Idle first; a missing binary or failed directory creation ends the flow with
     * Error, otherwise Preparing, progress states, and exactly one terminal state follow.
     */
    override fun download(options: DownloadOptions): Flow<DownloadState> = flow {
        emit(DownloadState.Idle)
        
        val errorAnalyzer = YtDlpErrorAnalyzer()
        
        // 1. yt-dlp 바이너리 확인
        val binPath = binManager.getBinPath()
        // Both an empty path and a failed install check count as a missing binary.
        if (binPath.isEmpty() || !binManager.isInstalled()) {
            emit(DownloadState.Error(
                code = DownloadErrorCode.BIN_NOT_FOUND,
                message = "yt-dlp 바이너리를 찾을 수 없습니다."
            ))
            return@flow
        }
        
        // 2. 출력 디렉토리 확인 및 생성
        val outputDir = File(options.outputDir)
        // Only creation that throws ends the flow here with INVALID_OPTIONS.
        if (!outputDir.exists()) {
            try {
                outputDir.mkdirs()
            } catch (e: Exception) {
                emit(DownloadState.Error(
                    code = DownloadErrorCode.INVALID_OPTIONS,
                    message = "출력 디렉토리를 생성할 수 없습니다: ${options.outputDir}"
                ))
                return@flow
            }
        }
        
        emit(DownloadState.Preparing)
        
        // 3. yt-dlp 명령어 구성
        val command = buildList {
            // An explicit formatId takes precedence over quality; with neither, no -f is passed
            // and yt-dlp chooses the format.
            add(binPath)
            
            // 포맷/품질 선택
            options.formatId?.let { formatId ->
                add("-f")
                add(formatId)
            } ?: options.quality?.let { quality ->
                add("-f")
                add(quality.toYtDlpFormat())
            }
            
            // 파일명 템플릿 및 출력 디렉토리
            val baseNameTemplate = options.fileNameTemplate ?: "%(title)s.%(ext)s"
            
            // 고유 임시 파일명 생성: .ytdl.{jobId}.{timestamp}
            val uniqueExt = ".ytdl.${options.jobId}.${System.currentTimeMillis()}"
            // The ".%(ext)s" part of the template is replaced by a job-specific marker, e.g. jobId
            // 7 at time 1000 turns "%(title)s.%(ext)s" into "%(title)s.ytdl.7.1000"; later cleanup
            // finds this job's files by the ".ytdl.<jobId>." substring.
            val finalTemplate = baseNameTemplate.replace(".%(ext)s", "$uniqueExt")
            
            // 역슬래시를 슬래시로 변환
            val safeOutputPath = "${options.outputDir}/$finalTemplate".replace("\\", "/")
            add("-o")
            add(safeOutputPath)
            
            // 전송 및 다운로드 제어 옵션
            add("--no-part")
            add("--print") 
            add("after_move:yt-dlp:FILE_PATH:%(filepath)s")
            
            // 상세 진행 상태 확인용 템플릿 추가
            add("--progress-template")
            // The custom template puts each progress update on a single "[download] ..." line with
            // percent, speed and ETA, the form the progress parser reads.
            add("[download] %(progress.percent_str)s at %(progress.speed_str)s ETA %(progress.eta_str)s")
            
            // 추가 인자
            addAll(options.extraArgs)
            
            // URL
            add(options.url)
        }
        
        // 4. 프로세스 실행
        var process: Process? = null
        
        try {
            // stderr is merged into stdout so one reader sees errors and progress in order and
            // neither pipe fills up and blocks the process.
            process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            
            // The handle is registered under jobId for the whole run and removed again in the
            // finally block.
            runningProcesses[options.jobId] = process
            
            // 로그 라인 버퍼링을 위한 채널 생성
            val logChannel = kotlinx.coroutines.channels.Channel<String>(kotlinx.coroutines.channels.Channel.UNLIMITED)
            
            // 출력 읽기 및 로그 채널에 전송
            val readerJob = kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
                process!!.inputStream.bufferedReader().use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        logChannel.send(line!!)
                    }
                }
                logChannel.close()
            }
            
            // 로그 라인을 수집하고 진행률만 emit (최신 라인만 처리)
            var latestLine: String? = null
            
            // The inner coroutine only overwrites latestLine, so each 100 ms tick parses at most
            // one line, the newest; if 30 lines arrive within one tick, only the last can become a
            // progress state.
            kotlinx.coroutines.flow.channelFlow<DownloadState> {
                // 로그 수집 코루틴
                launch {
                    for (line in logChannel) { latestLine = line }
                }

                // 주기적으로 진행 상태 emit
                while (true) {
                    kotlinx.coroutines.delay(100) // 100ms마다 체크
                    val lineToProcess = latestLine
                    latestLine = null
                    
                    if (lineToProcess != null) {
                        val progress = parseProgressFromOutput(lineToProcess, options.jobId)
                        if (progress != null) {
                            send(progress)
                        }
                    }
                    
                    // isClosedForReceive becomes true once the channel is closed and every line in
                    // it has been received, so the loop stops after the reader has finished.
                    if (logChannel.isClosedForReceive) break
                }
            }.buffer().collect { emit(it) }
            
            // 프로세스 종료 대기
            val exitCode = process.waitFor()
            readerJob.join()
            
            // 출력 디렉토리에서 실제 생성된 파일 목록 조사
            var actualCompletedFiles = emptyList<File>()
            val cancelledTempFiles = mutableListOf<File>()
            
            // On failure the whole output directory is scanned, so temp-looking files from any
            // job, not only this one, are collected.
            if (exitCode != 0) {
                // 다운로드 중단 또는 실패 시: 임시 파일(.ytdl) 뿐만 아니라 이전 실행에서 남겨진 찌꺼기들(.tmp, .part 등)도 찾아냄
                outputDir.listFiles()?.forEach { file ->
                    // 조건 1: .ytdl 로 시작하거나 .ytdl. 을 포함하는 파일
                    val isYtDlp = file.name.startsWith(".ytdl") || file.name.contains(".ytdl.")
                    // 조건 2: 일반적인 임시 파일 확장자
                    val isTemp = file.name.endsWith(".f*") || file.name.contains(".f*.") || 
                                 file.name.endsWith(".part") || file.name.contains(".part.") ||
                                 file.name.endsWith(".tmp") || file.name.contains(".tmp.") ||
                                 file.name.contains(".frag")
                                 
                    if (isYtDlp || isTemp) {
                        cancelledTempFiles.add(file)
                    }
                }
            } else {
                // 성공 시: 고유 접미사가 없는 파일들을 최종 파일로 간주
                val expectedExt = ".ytdl.${options.jobId}."
                // On success every file whose name lacks this job's marker counts as a result,
                // including files that were already in the directory.
                actualCompletedFiles = outputDir.listFiles()?.filter { 
                    it.isFile && !it.name.startsWith(expectedExt) && !it.name.contains(expectedExt)
                } ?: emptyList()
            }
            
            // With no such files the state reports the output directory itself as the result.
            if (exitCode == 0) {
                // 6. 성공 처리
                if (actualCompletedFiles.isNotEmpty()) {
                    emit(DownloadState.CompletedMulti(actualCompletedFiles, options.jobId))
                } else {
                    emit(DownloadState.Completed(File(options.outputDir), options.jobId))
                }
            } else if (exitCode == 130 || exitCode == 143 || exitCode == 129) {
                // 6-1. 취소 처리: 수집된 임시 파일 삭제
                cancelledTempFiles.forEach { 
                    try { it.delete() } catch (e: Exception) { /* ignore */ } 
                }
                
                emit(DownloadState.Cancelled(options.jobId))
            } else {
                // 에러 처리
                val recentLogs = errorAnalyzer.getRecentLogs()
                // Any other non-zero exit code is turned into an error code and message by the
                // analyzer, using its recent log lines.
                val errorResult = errorAnalyzer.analyze(exitCode, recentLogs)
                emit(DownloadState.Error(
                    code = errorResult.code,
                    message = errorResult.message,
                    jobId = options.jobId
                ))
            }
            
        } catch (e: Exception) {
            // Exceptions such as a failure to start the process end the flow with an UNKNOWN error
            // tagged with the jobId.
            emit(DownloadState.Error(
                code = DownloadErrorCode.UNKNOWN,
                message = "다운로드 중 예기치 않은 오류: ${e.message}",
                jobId = options.jobId
            ))
        } finally {
            // 완료, 에러, 취소 여부와 상관없이 현재 작업의 임시 파일들은 항상 정리
            val finalExt = ".ytdl.${options.jobId}."
            // Runs on every outcome: any file carrying this job's ".ytdl.<jobId>." marker is
            // deleted, and delete failures are ignored.
            outputDir.listFiles()?.forEach { file ->
                // 현재 jobId가 포함된 임시 파일만 삭제
                if (file.name.contains(finalExt)) {
                    try { file.delete() } catch(e: Exception) { }
                }
            }

            // 프로세스 정리
            runningProcesses.remove(options.jobId)
            try {
                if (process != null) {
                    // The process gets a normal destroy and one second to exit before it is killed
                    // forcibly; exceptions during shutdown are ignored.
                    process.destroy()
                    // 1초 내로 종료되지 않으면 강제 종료
                    if (!process.waitFor(1, java.util.concurrent.TimeUnit.SECONDS)) {
                        process.destroyForcibly()
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }.flowOn(kotlinx.coroutines.Dispatchers.IO)

}
