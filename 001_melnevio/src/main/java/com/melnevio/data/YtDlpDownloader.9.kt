/*
 * Runs one media download or live recording as an external yt-dlp process, or a Streamlink command
 * when a live plan is available, and turns its output lines into DownloadState events as they
 * arrive. The method builds the command, starts the process in a hidden temp folder under the
 * output folder, and reads its merged output to track the destination file, error lines and live
 * stalls. After the process exits it moves or places the result, or classifies the failure, and
 * returns a DownloadResult. Volatile fields hold the state of the running process so that other
 * threads can stop or cancel it, and the finally block resets that state after every attempt.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.classifyDownloadFailure
import com.melnevio.domain.isPostprocessingDiskFailure
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each field holds a single value rather than one per download, so an instance describes one
 * running process at a time, and every call overwrites what the last call left.
 */
class YtDlpDownloader : Downloader {

    /**
     * Set right after the process starts and cleared in finally, so another thread can only reach
     * the process while this method is running.
     */
    @Volatile
    private var currentProcess: Process? = null

    /**
     * Once set to true after a fatal Streamlink failure, later calls on this instance skip
     * planStreamlink and run the yt-dlp command for live streams.
     */
    @Volatile
    private var streamlinkDisabled = false

    /**
     * True from the start of a live attempt until finally, including the time spent placing or
     * discarding the recording.
     */
    @Volatile
    private var isLiveDownloading = false

    /**
     * Marks a live stop started by coroutine cancellation; the live branches after the process
     * exits read it to decide whether partial data is saved as a user stop.
     */
    @Volatile
    private var userStoppedLive = false

    /**
     * Checked both before any work and right after the process starts, so a cancel that arrives
     * before the process exists still takes effect.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * A fresh one-count latch is made for each live attempt and counted down in finally, so
     * anything waiting on it is released only after the recording is placed or cleaned up.
     */
    @Volatile
    private var liveFinalizeLatch: CountDownLatch? = null

    /**
     * Cancelled and cleared in finally, so a forced-kill fallback scheduled during a graceful stop
     * does not outlive its attempt.
     */
    @Volatile
    private var fallbackTimer: Timer? = null

    /**
     * Read in finally to remove this attempt's entry from liveProcessRegistry, then reset to null.
     */
    @Volatile
    private var registeredLivePid: Long? = null

    /**
     * Returns a result on every path except coroutine cancellation, which is rethrown, and emits
     * Completed or Error states through the collector before it returns on the success and error
     * paths.
     */
    private suspend fun executeDownloadWithRealtimeEmit(
        ytDlpPath: String,
        options: DownloadOptions,
        useImpersonate: Boolean,
        useCookies: Boolean,
        collector: FlowCollector<DownloadState>,
    ): DownloadResult {
        // Returns before any folder or process is created, with wasUserStopped set so the caller
        // treats it as a stop and not as a failure.
        if (cancelRequested) return DownloadResult(false, null, "취소됨", wasUserStopped = true, errorCode = DownloadErrorCode.CANCELED)
        // Live attempts reset the stop flag and create a new latch before anything else, so a stop
        // left over from an earlier recording cannot carry over.
        if (options.isLive) {
            isLiveDownloading = true
            userStoppedLive = false
            liveFinalizeLatch = CountDownLatch(1)
        }

        // mkdirs also creates missing parent folders; its result is not checked, so a folder that
        // can't be made only shows up as a later failure.
        val outputDir = File(options.outputDir)
        if (!outputDir.exists()) outputDir.mkdirs()

        // All output goes to this temp folder first and is moved into the output folder only when
        // the attempt succeeds or keeps partial data.
        val downloadDir = createHiddenTempDir(options.outputDir)
        val sep = File.separator

        // 출력 파일 템플릿: 사용자가 지정한 파일명이 있으면 지정, 없으면 원본 유지
        val safeFileName = options.fileName?.let {
            // Characters that are reserved in file names are swapped for their full-width forms,
            // so "a/b:c" becomes "a／b：c" and stays a single file name instead of a path.
            it.replace("/", "／").replace("\\", "＼").replace(":", "：")
                .replace("*", "＊").replace("?", "？").replace("\"", "＂")
                .replace("<", "＜").replace(">", "＞").replace("|", "｜")
        }
        // A blank or missing name falls back to the title taken from the media, and yt-dlp fills
        // in the extension in both cases.
        val outputTemplate = if (safeFileName.isNullOrBlank()) {
            "${downloadDir.absolutePath}${sep}%(title)s.%(ext)s"
        } else {
            "${downloadDir.absolutePath}${sep}${safeFileName}.%(ext)s"
        }

        // 포맷 선택: 선택된 화질 + 오디오 자동 병합
        val streamlinkPlan = if (options.isLive && !streamlinkDisabled) {
            // Only live attempts get a Streamlink plan, and none after streamlinkDisabled has been
            // set.
            planStreamlink(options, downloadDir)
        } else null
        // Each format spec lists fallbacks separated by slashes. With formatId "137" and no audio
        // in that format, the spec becomes "137+bestaudio[acodec^=mp4a]/137+bestaudio/137", so an
        // AAC track is tried first, then any audio track, then the video alone.
        val formatSpec = if (options.isLive) {
            "best/bestvideo+bestaudio"
        } else if (options.isAudioOnly) {
            // An explicit formatId wins even in audio-only mode; otherwise AAC audio is preferred
            // over any other best audio.
            val audio = options.formatId ?: "bestaudio[acodec^=mp4a]/bestaudio"
            audio
        } else if (options.formatId != null) {
            if (options.formatHasAudio) {
                options.formatId
            } else {
                "${options.formatId}+bestaudio[acodec^=mp4a]/${options.formatId}+bestaudio/${options.formatId}"
            }
        } else {
            "bestvideo[vcodec^=avc1]+bestaudio[acodec^=mp4a]/bestvideo[vcodec^=avc1]+bestaudio/bestvideo+bestaudio/best"
        }

        // The executable comes first, then shared encoding, JS runtime and ffmpeg arguments, then
        // the per-download options, with the URL placed last as the positional argument.
        val command = mutableListOf(ytDlpPath)
        command.addAll(Companion.OUTPUT_ENCODING_ARGS)
        command.addAll(getJsRuntimeArgs())
        command.addAll(getFfmpegArgs())
        command.addAll(listOf(
            "--newline",
            "--no-playlist",
            "-f", formatSpec,
        ))
        // 오디오 전용이면 mp3로 변환한다
        if (options.isAudioOnly) {
            // "--audio-quality 0" asks for the highest quality when converting audio to mp3.
            command.addAll(listOf(
                "-x",
                "--audio-format", "mp3",
                "--audio-quality", "0",
            ))
        }
        // The user agent is always passed, using DEFAULT_USER_AGENT when the options give none.
        command.addAll(listOf(
            "-o", outputTemplate,
            // UA는 항상 명시 (기본값 DEFAULT_USER_AGENT)
            "--user-agent", options.userAgent ?: DEFAULT_USER_AGENT,
        ))
        if (useCookies) {
            command.add("--cookies-from-browser")
            // On Windows the browser defaults to edge; on other systems detectMacOSBrowser picks
            // it when the options name none.
            val isWindowsBrowser = System.getProperty("os.name").lowercase().contains("windows")
            val browserForError = if (isWindowsBrowser) {
                options.browser ?: "edge"
            } else {
                options.browser ?: detectMacOSBrowser()
            }
            command.add(browserForError)
        }
        // The impersonation target also depends on the OS: a fixed edge-on-windows profile on
        // Windows and a plain chrome target elsewhere.
        if (useImpersonate) {
            command.add("--impersonate")
            val isWindowsForImp = System.getProperty("os.name").lowercase().contains("windows")
            if (isWindowsForImp) {
                command.add("edge-101:windows-10")
            } else {
                command.add("chrome")
            }
        }
        if (!options.referer.isNullOrBlank()) {
            command.add("--add-header")
            command.add("Referer: ${options.referer}")
        }
        // Ten retries apply to both whole requests and single fragments, so short network drops
        // don't end the attempt.
        command.addAll(listOf(
            "--retries", "10",
            "--fragment-retries", "10",
        ))
        command.addAll(liveArgs(options.isLive))
        // The URL is passed through encodeUrlSpecialChars before it is added as the last argument.
        command.add(encodeUrlSpecialChars(options.url))

        try {
            val ytDlpExecutable = File(ytDlpPath)
            val ytDlpDir = ytDlpExecutable.parentFile

            // When a Streamlink plan exists its command runs instead of the yt-dlp command built
            // above, and the logs record whichever command was actually started.
            val effectiveCommand = streamlinkPlan?.command ?: command
            Companion.log("[DEBUG] download command (impersonate=$useImpersonate): $effectiveCommand")
            DebugLog.log(
                "yt-dlp",
                "attempt: impersonate=$useImpersonate cookies=$useCookies " +
                    "url=${DebugLog.brief(options.url, 200)} " +
                    "referer=${DebugLog.brief(options.referer, 200)} " +
                    "command=${effectiveCommand.joinToString(" ")}",
            )
            // The process runs with the yt-dlp folder as its working directory, even when the
            // Streamlink command is the one started.
            val pb = ProcessBuilder(effectiveCommand)
                .directory(ytDlpDir)
                .redirectErrorStream(true)
            val processBuilder = pb.withSystemCa()

            // _internal 디렉토리를 PATH 앞에 추가한다
            val internalDir = File(ytDlpDir, "_internal")
            // The extra PATH entry is added only on Windows, only when the _internal folder exists
            // and only for yt-dlp runs; ";" is the Windows path separator.
            if (System.getProperty("os.name").lowercase().contains("windows")
                && internalDir.exists() && streamlinkPlan == null
            ) {
                val env = processBuilder.environment()
                val existingPath = env["PATH"] ?: ""
                env["PATH"] = "${internalDir.absolutePath};$existingPath"
            }

            // This single start time is the base for the live check throttles, the progress rate
            // and the run-time logs.
            val liveStartedAtMs = System.currentTimeMillis()
            currentProcess = processBuilder.start()
            val process = currentProcess!!
            // Live processes are registered before the cancel check, so even a process cancelled
            // at once is removed from the registry in finally.
            if (options.isLive) registerLiveProcess(process, downloadDir)
            // 프로세스가 시작되기 전에 취소 요청이 들어왔으면 지금 정리한다.
            if (cancelRequested) cancel()

            // For Streamlink the output path is known from the plan; for yt-dlp it is filled in
            // from the output lines below.
            var destinationFile: String? = streamlinkPlan?.outputPath
            var detectedFileName: String? = null
            val errorLines = mutableListOf<String>()
            val outputLines = mutableListOf<String>()
            // 라이브 .ts 파일의 영상/소리 상태를 감시한다.
            val liveMonitor = streamlinkPlan?.let {
                if (options.isLive) LiveTsMonitor(File(it.outputPath)) else null
            }
            val streamlinkPartName = streamlinkPlan?.let { File(it.outputPath).name }
            var lastLiveCheckAt = liveStartedAtMs
            var lastLiveProgressAt = liveStartedAtMs
            var lastLiveBytes = 0L
            var notableLoggedCount = 0
            var liveStallLogged = false
            var videoStallEnded = false

            // readLine blocks until the process writes, so cancellation and stall checks run only
            // when a new line arrives, and the loop ends when the process closes its output.
            process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val l = line ?: continue
                    // A non-live cancel kills the process tree, deletes the partial file and
                    // returns CANCELED. A live cancel instead asks the process to stop gracefully,
                    // sets a forced-kill fallback and breaks out, so whatever was recorded can
                    // still be saved below.
                    if (!coroutineContext.isActive) {
                        if (!options.isLive) {
                            destroyForciblyWithDescendants(process)
                            destinationFile?.let { File(it).delete() }
                            cleanupHiddenTempDir(downloadDir)
                            return DownloadResult(
                                success = false,
                                destinationFile = null,
                                message = "취소됨",
                                errorCode = DownloadErrorCode.CANCELED,
                            )
                        }
                        userStoppedLive = true
                        sendGracefulStop(process)
                        scheduleForcedKillFallback(process)
                        break
                    }
                    val outputLine = l
                    outputLines.add(outputLine)
                    // Streamlink 진행 상황을 10초마다 점검한다.
                    if (liveMonitor != null) {
                        // At most 40 notable Streamlink lines are logged per part, so a long
                        // recording can't flood the debug log.
                        if (isStreamlinkNotableLine(outputLine) && notableLoggedCount < 40) {
                            DebugLog.log("streamlink", "$streamlinkPartName: ${DebugLog.brief(outputLine.trim(), 300)}")
                            notableLoggedCount++
                        }
                        val checkNow = System.currentTimeMillis()
                        // The monitor is checked at most once every ten seconds, measured against
                        // the time of the last check.
                        if (checkNow - lastLiveCheckAt >= 10_000L) {
                            lastLiveCheckAt = checkNow
                            val liveStalled = liveMonitor.check()
                            // Progress is logged every thirty seconds. The rate is the growth in
                            // bytes divided by the elapsed seconds: 30 MiB written in 30 s gives
                            // 31457280 / 1024 / 30 = 1024.0 KiB/s.
                            if (checkNow - lastLiveProgressAt >= 30_000L) {
                                val bytes = runCatching { File(requireNotNull(streamlinkPlan).outputPath).length() }.getOrDefault(0L)
                                val kiBps = (bytes - lastLiveBytes) / 1024.0 / ((checkNow - lastLiveProgressAt) / 1000.0)
                                val scan = liveMonitor.lastScan
                                DebugLog.log(
                                    "streamlink",
                                    "progress $streamlinkPartName: ${bytes / 1024 / 1024}MB after ${(checkNow - liveStartedAtMs) / 1000}s (${"%.1f".format(Locale.ROOT, kiBps)} KiB/s) recent pes video=${scan.videoPes} audio=${scan.audioPes}" +
                                        if (liveMonitor.audioOnlyStreak > 0) " audio-only x${liveMonitor.audioOnlyStreak}" else "",
                                )
                                lastLiveProgressAt = checkNow
                                lastLiveBytes = bytes
                            }
                            if (liveStalled) {
                                // 영상 없이 소리만 이어지면, 시청 파트이고 최근 정지가 허용될 때만
                                // 이 파트를 끝내 재접속하게 한다.
                                val stopsForCompleteness = options.deferRemux &&
                                    VideoStallPolicy.shared.allowStop(options.url, checkNow)
                                if (stopsForCompleteness) {
                                    VideoStallPolicy.shared.recordStop(options.url, checkNow)
                                    // The stall length assumes one monitor check every ten
                                    // seconds, so an audioOnlyStreak of 3 is reported as about 30
                                    // s.
                                    val stalledSec = liveMonitor.audioOnlyStreak * 10_000L / 1_000
                                    DebugLog.log(
                                        "streamlink",
                                        "video stalled $streamlinkPartName: no video for ~${stalledSec}s while audio continues — ending this part so the watch reconnects",
                                    )
                                    videoStallEnded = true
                                    // userStoppedLive stays false here, so after exit this part
                                    // takes the normal or failed path instead of the user-stop
                                    // branch.
                                    sendGracefulStop(process)
                                    scheduleForcedKillFallback(process)
                                    break
                                }
                                // The "keeping recording" note is logged only once per part,
                                // although stalls keep being checked.
                                if (!liveStallLogged) {
                                    liveStallLogged = true
                                    val reason = if (options.deferRemux) "stopped this room too often recently" else "not a watch part"
                                    DebugLog.log("streamlink", "video stalled $streamlinkPartName: audio continues without video ($reason, keeping recording)")
                                }
                            }
                        }
                    }
                    // Lines are kept as error text by simple substring matching, so any line that
                    // mentions SSL or TLS is kept even if it is not a failure.
                    if (l.contains("ERROR") || l.contains("SSL") || l.contains("TLS")) {
                        errorLines.add(l)
                    }

                    // 출력에서 저장 경로와 파일명 추출
                    if (l.contains("Destination:")) {
                        // "[download] Destination: /tmp/x/clip.mp4" gives destinationFile
                        // "/tmp/x/clip.mp4" and detectedFileName "clip"; a later matching line
                        // replaces both.
                        destinationFile = l.substringAfter("Destination:").trim()
                        detectedFileName = File(destinationFile!!).nameWithoutExtension
                    }
                    // [Merger] Merging formats into "path" 에서 파일명 추출
                    if (l.contains("[Merger] Merging formats into")) {
                        // The merged output path is read from between the quotes, so the final
                        // container file replaces the per-format file found earlier.
                        destinationFile = l.substringAfter("into \"").substringBefore("\"")
                        detectedFileName = File(destinationFile!!).nameWithoutExtension
                    }
                    // [ExtractAudio] Destination: 에서 파일명 추출
                    if (l.contains("[ExtractAudio] Destination:")) {
                        // Such a line also matches the general "Destination:" check above, and
                        // both checks take the same trimmed path.
                        destinationFile = l.substringAfter("[ExtractAudio] Destination:").trim()
                        detectedFileName = File(destinationFile!!).nameWithoutExtension
                    }
                    // 이미 다운로드된 파일 감지
                    if (l.contains("has already been downloaded") || l.contains("[download] 100%")) {
                        // When no destination was printed, the newest media file in the temp
                        // folder, by modification time, is taken as the result.
                        if (destinationFile == null) {
                            destinationFile = downloadDir.listFiles()
                                ?.filter { it.isFile && it.extension in listOf("mp4", "mp3", "webm", "mkv", "ts") }
                                ?.maxByOrNull { it.lastModified() }
                                ?.absolutePath
                        }
                    }

                    // 실시간 파싱 및 즉시 전송
                    val parsedState = parseLine(l, detectedFileName, options.isLive)
                    if (parsedState != null) {
                        collector.emit(parsedState)
                    }
                }
            }

            // waitFor runs after the output is fully read, so the exit code comes after every line
            // has been handled.
            val exitCode = process.waitFor()
            if (liveMonitor != null) {
                // A last check takes in data written since the previous ten-second check, before
                // the durations are logged.
                liveMonitor.check()
                // 영상 정지로 끝낸 파트는 기록하지 않는다.
                if (!videoStallEnded) {
                    // Only parts not ended for a video stall pass their video seconds to the
                    // policy.
                    VideoStallPolicy.shared.recordPartEnded(options.url, liveMonitor.videoSeconds())
                }
                val flagged = if (videoStallEnded) " (stopped: video stalled)" else ""
                DebugLog.log(
                    "streamlink",
                    "part ended $streamlinkPartName: exit=$exitCode after ${(System.currentTimeMillis() - liveStartedAtMs) / 1000}s streams " +
                        formatStreamSpans(liveMonitor.videoSeconds(), liveMonitor.audioSeconds()) + flagged,
                )
            }
            if (options.isLive) {
                // A live recording that has data but is too short is discarded here, before any
                // other outcome, and the stop flag is cleared so it does not carry into the next
                // attempt.
                restorePartFiles(downloadDir)
                val liveSource = findDownloadedSource(destinationFile, downloadDir)
                if (liveSource != null &&
                    liveSource.length() > 0L &&
                    !hasEnoughRecordedData(liveSource)
                ) {
                    userStoppedLive = false
                    return discardTooShortRecording(downloadDir, exitCode)
                }
            }

            // Streamlink output counts as a fatal or no-muxing failure only when the part was not
            // stopped by the user or for a stall; then later live attempts on this instance use
            // the yt-dlp path.
            if (streamlinkPlan != null && !userStoppedLive && !videoStallEnded) {
                val slOutput = outputLines.joinToString("\n")
                if (StreamlinkRecorder.isMuxingUnavailable(slOutput) || StreamlinkRecorder.isFatalError(slOutput)) {
                    streamlinkDisabled = true
                    DebugLog.logProcessOutput(
                        "streamlink",
                        "실패 — 기존 ffmpeg 경로로 폴백한다",
                        outputLines.takeLast(15),
                    )
                    runCatching { File(streamlinkPlan.outputPath).delete() }
                    cleanupHiddenTempDir(downloadDir)
                    return DownloadResult(
                        success = false,
                        destinationFile = null,
                        message = "라이브 수신 실패",
                        errorCode = DownloadErrorCode.DOWNLOAD_FAILED,
                    )
                }
            }
            // Recording quality is taken from the output only for live attempts and is carried
            // into every Completed state.
            val recordingQuality = if (options.isLive) parseRecordingQuality(outputLines) else null

            // On a normal end a live file is placed by placeLiveRecording and a normal download is
            // moved to the output folder.
            if (liveEndedNormally(exitCode, videoStallEnded, userStoppedLive)) {
                if (options.isLive) {
                    val ranForMs = System.currentTimeMillis() - liveStartedAtMs
                    val lostSegments = countSegmentFailures(outputLines)
                    DebugLog.logProcessOutput(
                        "yt-dlp",
                        "live recording ended exit=0 after ${ranForMs / 1000}s (segment fetch failures: $lostSegments, frames=${recordingQuality?.frames} span=${recordingQuality?.seconds}s declaredFps=${recordingQuality?.declaredFps} filled=${recordingQuality?.ratio}) — last output:",
                        diagnosticLines(outputLines),
                    )
                } else {
                    DebugLog.log("yt-dlp", "success exit=0 impersonate=$useImpersonate cookies=$useCookies")
                }
                userStoppedLive = false
                val foundFile = if (options.isLive) {
                    placeLiveRecording(options, destinationFile, downloadDir)
                } else {
                    moveToFinalDestination(
                        destinationFile = destinationFile,
                        downloadDir = downloadDir,
                        outputDir = options.outputDir,
                    )
                }
                cleanupHiddenTempDir(downloadDir)
                // If no file was found the Completed state points at the output folder, while the
                // returned destinationFile stays null.
                val finalPath = foundFile ?: options.outputDir
                collector.emit(DownloadState.Completed(finalPath, recordingQuality?.ratio))
                return DownloadResult(success = true, destinationFile = foundFile)
            }
            // A user stop saves whatever was recorded, whatever the exit code was.
            if (options.isLive && userStoppedLive) {
                // 사용자가 직접 멈춘 경우: exit code와 무관하게 녹화된 데이터를 저장한다.
                userStoppedLive = false
                DebugLog.log("yt-dlp", "live user-stopped (exit=$exitCode): saving partial recording")
                restorePartFiles(downloadDir)
                val saved = placeLiveRecording(options, destinationFile, downloadDir)
                if (saved != null) {
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Completed(saved, recordingQuality?.ratio))
                    return DownloadResult(success = true, destinationFile = saved, wasUserStopped = true)
                }
                // 임시 폴더에 비어 있지 않은 파일이 하나도 없는지 확인한다.
                val hasAnyData = downloadDir.listFiles()?.any { it.isFile && it.length() > 0 } ?: false
                if (!hasAnyData) {
                    // 기록이 없으면 단순 취소로 보기 전에 실제 실패 징후가 있는지 본다.
                    val underlyingError = liveStoppedNoDataErrorSummary(errorLines)
                    if (underlyingError != null) {
                        val tempFiles = downloadDir.listFiles()?.joinToString { "${it.name}(${it.length()})" } ?: "<none>"
                        DebugLog.logProcessOutput(
                            "yt-dlp",
                            "live user-stopped with no recorded data (exit=$exitCode) — underlying failure, temp dir: $tempFiles",
                            outputLines,
                        )
                        Companion.captureError(
                            "Live stopped before recording, underlying failure (exit code: $exitCode): $underlyingError",
                            options.url,
                        )
                        cleanupHiddenTempDir(downloadDir)
                        val fullOutput = outputLines.joinToString("\n").takeIf { it.isNotBlank() }
                        collector.emit(DownloadState.Error(underlyingError, fullOutput, DownloadErrorCode.DOWNLOAD_FAILED))
                        return DownloadResult(
                            success = false,
                            destinationFile = null,
                            message = underlyingError,
                            errorDetails = fullOutput,
                            wasUserStopped = true,
                            errorCode = DownloadErrorCode.DOWNLOAD_FAILED,
                        )
                    }
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Error("취소됨", errorCode = DownloadErrorCode.CANCELED))
                    return DownloadResult(
                        success = false,
                        destinationFile = null,
                        message = "취소됨",
                        wasUserStopped = true,
                        errorCode = DownloadErrorCode.CANCELED,
                    )
                }
                // When non-empty files exist but none could be placed, the attempt reports
                // RECORDING_FILE_MISSING, and the temp folder is not cleaned on this path.
                return DownloadResult(
                    success = false,
                    destinationFile = null,
                    message = "녹화 파일을 찾을 수 없습니다",
                    wasUserStopped = true,
                    errorCode = DownloadErrorCode.RECORDING_FILE_MISSING,
                )
            }
            // A live attempt that failed still keeps partial data when any non-empty file can be
            // placed, and reports success.
            if (options.isLive) {
                restorePartFiles(downloadDir)
                val hasRecordedData = downloadDir.listFiles()?.any { it.isFile && it.length() > 0L } ?: false
                val recoveredPath = if (hasRecordedData) {
                    placeLiveRecording(options, destinationFile, downloadDir)
                } else {
                    null
                }
                if (recoveredPath != null) {
                    DebugLog.log("yt-dlp", "live failed (exit=$exitCode) but partial recording saved: preserving data")
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Completed(recoveredPath, recordingQuality?.ratio))
                    return DownloadResult(success = true, destinationFile = recoveredPath)
                }
                cleanupHiddenTempDir(downloadDir)
                // Only the first 500 characters of the joined error lines are used in the message,
                // while the full output goes into errorDetails and drives classifyDownloadFailure.
                val errorMsg = errorLines.joinToString("\n").take(500)
                val fullOutput = outputLines.joinToString("\n")
                val errorDetails = fullOutput.takeIf { it.isNotBlank() }
                Companion.captureError("Live download failed before recording (exit code: $exitCode): $errorMsg", options.url)
                val message = errorMsg.ifBlank { "라이브 녹화 실패 (exit code: $exitCode)" }
                val errorCode = classifyDownloadFailure(fullOutput)
                return DownloadResult(
                    success = false,
                    destinationFile = null,
                    message = message,
                    errorDetails = errorDetails,
                    errorCode = errorCode,
                )
            } else {
                // The downloaded size and the free space are read before the temp folder is
                // cleaned, because the disk-full check needs both numbers.
                val downloadedBytes = runCatching {
                    downloadDir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
                }.getOrDefault(0L)
                val freeAtOutput = runCatching { File(options.outputDir).usableSpace }.getOrDefault(0L)

                // 부분 파일이 남아있으면 삭제
                destinationFile?.let { File(it).delete() }
                cleanupHiddenTempDir(downloadDir)

                val errorMsg = errorLines.joinToString("\n").take(500)
                val fullOutput = outputLines.joinToString("\n")
                val errorDetails = fullOutput.takeIf { it.isNotBlank() }

                // 실패한 시도의 전체 출력을 남긴다.
                DebugLog.logProcessOutput(
                    "yt-dlp",
                    "failed exit=$exitCode impersonate=$useImpersonate cookies=$useCookies — full output:",
                    outputLines,
                )
                Companion.captureError("Download failed (exit code: $exitCode): $errorMsg", options.url)

                // 사후 처리 중 디스크 공간 부족이면 DISK_FULL로 분류한다.
                val diskFull = isPostprocessingDiskFailure(fullOutput, freeAtOutput, downloadedBytes)
                if (diskFull) {
                    DebugLog.log(
                        "yt-dlp",
                        "postprocessing failed with no space: downloaded=${downloadedBytes / 1024 / 1024}MB free=${freeAtOutput / 1024 / 1024}MB — not retrying",
                    )
                }
                val message = errorMsg.ifBlank { "다운로드 실패 (exit code: $exitCode)" }
                // A disk-full failure during post-processing takes precedence over the code
                // classifyDownloadFailure would give.
                val errorCode = if (diskFull) DownloadErrorCode.DISK_FULL else classifyDownloadFailure(fullOutput)
                return DownloadResult(
                    success = false,
                    destinationFile = null,
                    message = message,
                    errorDetails = errorDetails,
                    errorCode = errorCode,
                )
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of becoming a failed result, so the coroutine's
            // cancel reaches the caller; finally still resets the state.
            throw e
        } catch (e: Exception) {
            Companion.captureError("Download exception", options.url, e)
            DebugLog.log("yt-dlp", "exception: ${e.javaClass.simpleName}: ${e.message}")
            // On any other exception the temp folder is removed and the stack trace is returned as
            // the error details.
            cleanupHiddenTempDir(downloadDir)
            return DownloadResult(
                success = false,
                destinationFile = null,
                message = "오류: ${e.message}",
                errorDetails = e.stackTraceToString(),
                errorCode = DownloadErrorCode.DOWNLOAD_FAILED,
            )
        } finally {
            // This runs after every path, including cancellation, so the registry entry, process
            // reference, live flag and fallback timer never outlive the attempt, and the latch
            // releases anyone waiting.
            registeredLivePid?.let { liveProcessRegistry.remove(it) }
            registeredLivePid = null
            currentProcess = null
            isLiveDownloading = false
            fallbackTimer?.cancel()
            fallbackTimer = null
            liveFinalizeLatch?.countDown()
        }
    }
}
