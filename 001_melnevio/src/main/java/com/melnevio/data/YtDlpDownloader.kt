/*
 * Runs the external yt-dlp tool to fetch a web page and pull a streaming playlist out of it, and
 * holds the shared constants and process state for the wider download flow. extractM3u8FromPage
 * builds a yt-dlp command, starts it, and waits up to 60 seconds while a background task collects
 * its merged output. It then finds the saved page dump named in that output, parses it with
 * parseM3u8FromContent, and deletes the dump. The companion values are computed once per JVM and
 * shared by every instance.
 */
package com.melnevio.data

import com.melnevio.domain.Downloader
import com.melnevio.domain.ExtractionResult
import java.io.File
import java.util.Timer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YtDlpDownloader : Downloader {

    /** 현재 실행 중인 프로세스 */
    @Volatile
    private var currentProcess: Process? = null

    /** streamlink 사용 중지 여부 */
    @Volatile
    private var streamlinkDisabled = false

    /** 라이브 다운로드 진행 중 플래그 */
    @Volatile
    private var isLiveDownloading = false

    /** 사용자가 라이브 다운로드를 중단했는지 여부 */
    @Volatile
    private var userStoppedLive = false

    /** 취소 요청 여부 */
    @Volatile
    private var cancelRequested = false

    /** 라이브 다운로드 마무리를 기다리는 latch */
    @Volatile
    private var liveFinalizeLatch: CountDownLatch? = null

    /** 폴백 타이머 */
    @Volatile
    private var fallbackTimer: Timer? = null

    /** 등록된 라이브 프로세스 PID */
    @Volatile
    private var registeredLivePid: Long? = null

    /**
     * Companion members are shared by all YtDlpDownloader instances, so activeTempDirs is a
     * concurrent set that any thread may update.
     */
    companion object {

        /**
         * 현재 실행 중인 라이브 다운로드의 임시 폴더 목록
         */
        val activeTempDirs: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * 라이브 프로세스 레지스트리
         */
        internal val liveProcessRegistry by lazy { LiveProcessRegistry() }

        /**
         * 시스템 CA 번들 경로 — Windows 가 아니고 읽을 수 있는 번들 파일이 있을 때만 값이 있다.
         */
        private val SYSTEM_CA_BUNDLE: String? by lazy {
            val os = System.getProperty("os.name").lowercase()
            // On non-Windows hosts the first candidate file that exists and is readable wins, and
            // its absolute path is cached for the life of the process.
            if (os.contains("windows")) null
            else listOf(File("/etc/ssl/cert.pem"), File("/private/etc/ssl/cert.pem"))
                .firstOrNull { it.exists() && it.canRead() }?.absolutePath
        }

        /**
         * yt-dlp 출력 인코딩을 UTF-8 로 지정하는 인자
         */
        internal val OUTPUT_ENCODING_ARGS = listOf("--encoding", "utf-8")

        /**
         * 호스트 OS 에 맞춘 기본 User-Agent
         */
        val DEFAULT_USER_AGENT = if (System.getProperty("os.name").lowercase().contains("windows")) {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:133.0) Gecko/20100101 Firefox/133.0"
        } else {
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:133.0) Gecko/20100101 Firefox/133.0"
        }

        /**
         * isExtractableSite checks for these entries as plain substrings of the URL.
         */
        val EXTRACTABLE_SITES = listOf("missav.ws", "missav.com")

        /**
         * YouTube 도메인 목록
         */
        val YOUTUBE_DOMAINS = listOf(
            "youtube.com", "youtu.be", "youtube-nocookie.com"
        )

        /**
         * 스트리밍 URL에서 사용되는 확장자 패턴
         */
        val STREAMING_EXTENSIONS = listOf(".m3u8", ".m3u", ".mpd", ".f4m", ".ism", ".isml")

        const val HIDDEN_TEMP_DIR_NAME = ".svd-tmp"

        /** OS 별 실행 파일 이름 */
        val DENO_NAME = if (System.getProperty("os.name").lowercase().contains("windows")) "deno.exe" else "deno"
        val FFMPEG_NAME = if (System.getProperty("os.name").lowercase().contains("windows")) "ffmpeg.exe" else "ffmpeg"

        const val LIVE_MONITOR_INTERVAL_MS = 10_000L
        const val LIVE_PROGRESS_LOG_INTERVAL_MS = 30_000L
        const val LIVE_NOTABLE_LOG_LIMIT = 40
        /** 고아 프로세스 정상 종료 대기 시간. 10s. */
        const val ORPHAN_GRACEFUL_WAIT_MS = 10_000L
        /** 최소 여유 디스크 공간 (2 GB) */
        const val MIN_FREE_SPACE_BYTES = 2L * 1024 * 1024 * 1024
        /** 복구 직후 대기 시간 (5s) */
        const val RECOVERY_QUIET_WINDOW_MS = 5_000L
    }

    /**
     * extractable 사이트인지 확인 (missav 등)
     */
    fun isExtractableSite(url: String): Boolean {
        // Matches anywhere in the string, so a URL containing "missav.com" in its path or query
        // also counts.
        return EXTRACTABLE_SITES.any { url.contains(it) }
    }

    override suspend fun extractM3u8FromPage(
        pageUrl: String,
        browser: String
    ): Result<ExtractionResult> = withContext(Dispatchers.IO) {
        // With no yt-dlp binary, the method fails before creating any directory or process.
        val ytDlpPath = findYtDlpPath()
            ?: return@withContext Result.failure(Exception("yt-dlp를 찾을 수 없습니다."))

        var process: Process? = null
        try {
            // 임시 디렉토리에 페이지 다운로드
            val tempDir = File(System.getProperty("java.io.tmpdir"), "svd-extract")
            // The folder name is fixed, so every extraction reuses it, and the result of mkdirs is
            // not checked.
            tempDir.mkdirs()

            val cmd = buildList {
                add(ytDlpPath)
                // 출력 인코딩 UTF-8
                addAll(OUTPUT_ENCODING_ARGS)
                // JS 런타임 인자
                addAll(getJsRuntimeArgs())
                // 브라우저 TLS 위장 (호스트 OS 에 맞춘 대상)
                add("--impersonate")
                // The impersonation target follows the host OS, as DEFAULT_USER_AGENT does.
                val os = System.getProperty("os.name").lowercase()
                if (os.contains("windows")) {
                    add("edge-101:windows-10")
                } else {
                    add("chrome-131:macos-14")
                }
                add("--cookies-from-browser")
                add(browser)
                // With --write-pages and --skip-download, yt-dlp saves the fetched page as a .dump
                // file and reports it with a "Saving request to" line, which the regex below
                // relies on.
                add("--write-pages")
                add("--skip-download")
                // 소켓 타임아웃 15초
                add("--socket-timeout")
                add("15")
                add("-P")
                add(tempDir.absolutePath)
                add(pageUrl)
            }

            val pb = ProcessBuilder(cmd)
                .directory(tempDir)
                .redirectErrorStream(true)
            process = pb.withSystemCa().start()

            // 비동기로 출력 읽기
            val outputFuture = CompletableFuture.supplyAsync {
                process.inputStream.bufferedReader().readText()
            }

            // 60초 타임아웃
            val completed = process.waitFor(60, TimeUnit.SECONDS)

            if (!completed) {
                process.destroyForcibly()
                return@withContext Result.failure(Exception("추출 시간 초과 (60초)"))
            }

            // If the reader does not finish within 5 seconds the output becomes empty, and the
            // regex then fails with the page-download error.
            val output = try {
                outputFuture.get(5, TimeUnit.SECONDS)
            } catch (e: Exception) {
                ""
            }

            // 출력에서 dump 파일 경로 추출
            val dumpFileMatch = Regex("Saving request to (.+\\.dump)").find(output)
            // Group 1 of the first match is the reported path, which ends in ".dump".
            val dumpFile = dumpFileMatch?.groupValues?.get(1)
                ?: return@withContext Result.failure(Exception("페이지를 다운로드할 수 없습니다."))

            // If the reported path does not exist as given, only its file name is tried again
            // inside tempDir.
            val dumpPath = File(dumpFile).let { if (it.exists()) it else File(tempDir, File(dumpFile).name) }
            if (!dumpPath.exists()) {
                // 임시 디렉토리에서 dump 파일 찾기
                val latestDump = tempDir.listFiles()?.firstOrNull { it.extension == "dump" }
                    ?: return@withContext Result.failure(Exception("덤프 파일을 찾을 수 없습니다."))
                // The dump is deleted after parsing, whatever the parse result.
                return@withContext parseM3u8FromContent(latestDump.readText(), pageUrl)
                    .also { latestDump.delete() }
            }

            val content = dumpPath.readText()
            val result = parseM3u8FromContent(content, pageUrl)
            dumpPath.delete()  // 임시 파일 정리
            return@withContext result

        } catch (e: Exception) {
            // Early returns inside the try do not reach this block, so only thrown exceptions get
            // a forced kill and captureError.
            process?.destroyForcibly()
            captureError("m3u8 extraction failed", pageUrl, e)
            Result.failure(Exception("추출 오류: ${e.message}"))
        }
    }

}
