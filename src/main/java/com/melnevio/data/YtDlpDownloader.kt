/*
 * Runs the external yt-dlp tool to fetch a web page and pull a streaming playlist out of it, and
 * holds the shared constants and process state for the wider download flow. extractM3u8FromPage
 * builds a yt-dlp command, starts it, and waits up to 60 seconds while a background task collects
 * its merged output. It then finds the saved page dump named in that output, parses it with
 * parseM3u8FromContent, and deletes the dump. The companion values are computed once per JVM and
 * shared by every instance.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.ExtractionResult
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.classifyDownloadFailure
import com.melnevio.domain.isPostprocessingDiskFailure
import com.melnevio.domain.isRateLimited
import com.melnevio.domain.stopsRetryChain
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Implementation of the [Downloader] interface using yt-dlp.
 * yt-dlp CLI를 실행하여 다운로드를 수행하는 Downloader 구현체
 * (JVM/Desktop 전용)
 *
 * Default arguments supply the built-in probe function and the shared gate, and callers can pass
 * replacements; isLiveProbeRunner stays null unless one is given.
 * The edge fetcher returns null when it gets no response, and that null is logged as a distinct
 * fallback path; directSiteProbe set to false skips the direct check entirely.
 *
 * Each field holds a single value rather than one per download, so an instance describes one
 * running process at a time, and every call overwrites what the last call left.
 */
class YtDlpDownloader : Downloader {
    private val fetchChaturbateEdgeForProbe: (roomSlug: String) -> String?
    private val directProbeGate: DirectProbeGate
    private val directSiteProbe: Boolean
    // Optional replacement for the yt-dlp is_live probe:
    // (url, referer) -> (output, timedOut), or null to use the built-in runner.
    private val isLiveProbeRunner: ((String, String?) -> Pair<String, Boolean>?)?

    constructor(
        fetchChaturbateEdgeForProbe: (roomSlug: String) -> String? =
            { LiveMasterResolver.fetchChaturbateEdge(it) },
        directProbeGate: DirectProbeGate = DirectProbeGate.shared,
        directSiteProbe: Boolean = false,
        isLiveProbeRunner: ((String, String?) -> Pair<String, Boolean>?)? = null,
    ) {
        this.fetchChaturbateEdgeForProbe = fetchChaturbateEdgeForProbe
        this.directProbeGate = directProbeGate
        this.directSiteProbe = directSiteProbe
        this.isLiveProbeRunner = isLiveProbeRunner
    }

    /*
     * Tracks running remux processes together with the files each one writes, so that they can all be
     * killed and their files deleted when the app exits. It also holds URL helpers, the child-process
     * CA setup and the result and plan types. killActiveRemuxes sets the shared volatile shuttingDown
     * flag before it reads activeRemuxes. isShuttingDown exposes that flag until resetShutdownState
     * clears it.
     */

    /**
     * Companion members are shared by all YtDlpDownloader instances, so activeTempDirs is a
     * concurrent set that any thread may update.
     */
    companion object {

        /**
         * 현재 실행 중인 라이브 다운로드의 임시 폴더 목록
         *
         * Canonical paths of temp folders created in this process. It lives in the companion
         * object, so all instances share it. createHiddenTempDir adds entries and
         * cleanupHiddenTempDir removes them.
         * A concurrent key set, so threads can add and remove entries without external locking.
         */
        // Temp dirs owned by in-flight downloads. Cleanup and recovery leave
        // these alone while they are active.
        val activeTempDirs: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * 라이브 프로세스 레지스트리
         *
         * Created only on first access.
         */
        internal val liveProcessRegistry by lazy { LiveProcessRegistry() }

        /**
         * 시스템 CA 번들 경로 — Windows 가 아니고 읽을 수 있는 번들 파일이 있을 때만 값이 있다.
         */
        private val SYSTEM_CA_BUNDLE: String? by lazy {
            // Lazy, so the file checks run once, on first use; the first path that both exists and
            // is readable wins, which makes list order the priority.
            val os = System.getProperty("os.name").lowercase()
            // On non-Windows hosts the first candidate file that exists and is readable wins, and
            // its absolute path is cached for the life of the process.
            if (os.contains("windows")) null
            else listOf(
                File("/etc/ssl/cert.pem"), File("/private/etc/ssl/cert.pem"),
                File("/etc/pki/tls/certs/ca-bundle.crt"), File("/etc/ssl/certs/ca-certificates.crt"),
            )
                .firstOrNull { it.exists() && it.canRead() }?.absolutePath
        }

        /**
         * yt-dlp 출력 인코딩을 UTF-8 로 지정하는 인자
         *
         * Output encoding arguments so the subprocess output can be read back as UTF-8.
         */
        internal val OUTPUT_ENCODING_ARGS = listOf("--encoding", "utf-8")

        /**
         * 호스트 OS 에 맞춘 기본 User-Agent
         *
         * Picked once from os.name: Windows hosts get the first string, and every other OS gets
         * the second.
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
         *
         * Substrings that mark a URL as a YouTube URL.
         */
        val YOUTUBE_DOMAINS = listOf(
            "youtube.com", "youtu.be", "youtube-nocookie.com"
        )

        /**
         * 스트리밍 URL에서 사용되는 확장자 패턴
         */
        // Known streaming manifest extensions.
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
        /**
         * 최소 여유 디스크 공간 (2 GB)
         *
         * The L on the first factor makes the product a Long, 2,147,483,648 bytes, so it does not
         * overflow Int.
         */
        const val MIN_FREE_SPACE_BYTES = 2L * 1024 * 1024 * 1024
        /** 복구 직후 대기 시간 (5s) */
        const val RECOVERY_QUIET_WINDOW_MS = 5_000L

        private const val TAG = "yt-dlp"

        /**
         * Headroom of 50 × 1024 × 1024 = 52,428,800 bytes that must be free on top of the source
         * size before a remux is attempted.
         */
        internal const val MIN_FREE_BYTES: Long = 50L * 1024L * 1024L
        /**
         * Delay between a graceful live stop and the forced kill of whatever is still running.
         */
        private const val FORCE_KILL_TIMEOUT_MS = 5_000L
        /**
         * Default wait used by awaitLiveFinalize.
         */
        private const val LIVE_FINALIZE_TIMEOUT_MS = 8_000L
        /**
         * True once [killActiveRemuxes] has begun; cleared by [resetShutdownState].
         * Volatile, so a value set on one thread is seen by other threads without locking.
         */
        @Volatile
        private var shuttingDown = false

        fun isShuttingDown(): Boolean = shuttingDown

        /** Clear a pending shutdown. */
        fun resetShutdownState() {
            shuttingDown = false
        }

        /**
         * Kill every active remux, wait for each process to exit and delete all of its files.
         */
        fun killActiveRemuxes() {
            // Set before the snapshot.
            shuttingDown = true
            // Copying the entries with toList gives a fixed list, so removals made by the loop
            // below, or by other threads, do not disturb the iteration.
            val items = activeRemuxes.entries.toList()
            if (items.isEmpty()) return
            // Phase 1: destroy every process.
            for ((process, _) in items) {
                // Every process is destroyed before any wait begins, so all of them shut down at
                // the same time. The total wait is then about the slowest exit rather than the sum
                // of all exits.
                runCatching { process.destroyForcibly() }
            }
            // Phase 2: wait for each to actually exit, then delete ALL of that remux's files,
            // retrying the delete a few times.
            for ((process, files) in items) {
                // Each wait is capped at five seconds and any error is swallowed, so deletion is
                // still attempted even if a process has not exited.
                runCatching { process.waitFor(5, TimeUnit.SECONDS) }
                for (file in files) deleteWithRetry(file, attempts = 3, pauseMs = 500)
                activeRemuxes.remove(process)
                // The message names only the first file, and reports a leftover if that file still
                // exists after the delete retries.
                DebugLog.log(
                    "yt-dlp",
                    "remux stopped at app exit: ${files.first().name}" +
                        if (files.first().exists()) " (leftover could not be deleted)" else "",
                )
            }
        }

        /** Delete [f], retrying a few times with a pause in between. */
        private fun deleteWithRetry(f: File, attempts: Int, pauseMs: Long) {
            // The loop stops early once the file is gone or a delete succeeds. It sleeps only
            // between attempts, so three attempts with 500 ms pauses sleep at most 1000 ms.
            repeat(attempts) {
                if (!f.exists()) return
                if (runCatching { f.delete() }.getOrDefault(false)) return
                if (it < attempts - 1) runCatching { Thread.sleep(pauseMs) }
            }
        }

        /**
         * Set `SSL_CERT_FILE` to the OS CA bundle on a ProcessBuilder unless it is already set.
         * Returns the builder.
         */
        private fun ProcessBuilder.withSystemCa(): ProcessBuilder {
            // When no system bundle is known, the builder is returned unchanged.
            val ca = SYSTEM_CA_BUNDLE ?: return this
            val env = environment()
            // A non-blank inherited value is kept, while a blank value counts as unset and is
            // replaced.
            if (env["SSL_CERT_FILE"].isNullOrBlank()) env["SSL_CERT_FILE"] = ca
            return this
        }

        /**
         * Check if URL is a YouTube URL
         */
        private fun isYouTube(url: String): Boolean {
            val lowerUrl = url.lowercase()
            // This is a plain substring test, so a listed domain anywhere in the URL, including
            // the query, counts as a match.
            return YOUTUBE_DOMAINS.any { lowerUrl.contains(it) }
        }

        /**
         * Check if URL is a streaming manifest that needs remux
         *
         * Returns true if the URL is a streaming manifest (e.g. HLS `.m3u8` or DASH
         * `.mpd`). Trailing query strings are tolerated.
         */
        fun isStreamingUrl(url: String): Boolean {
            val lowerUrl = url.lowercase().split("?").first()
            return STREAMING_EXTENSIONS.any { lowerUrl.endsWith(it) }
        }

        /** URL-encode `+` in the query part of the URL */
        fun encodeUrlSpecialChars(url: String): String {
            // With limit 2, only the first "?" splits the URL, and a URL without "?" is returned
            // as is. For example, "p+q?a=x+y" becomes "p+q?a=x%2By", leaving the path untouched.
            val parts = url.split("?", limit = 2)
            if (parts.size != 2) return url
            val base = parts[0]
            val query = parts[1]
                .replace("+", "%2B")
            return "$base?$query"
        }

        internal fun log(message: String) {
            println(message)
        }

        private fun captureError(error: String, url: String? = null, exception: Exception? = null) {
            // The url and the exception message are appended only when they are non-null.
            // For example, captureError("boom", "u") logs "[captureError] boom | url=u".
            log("[captureError] $error${url?.let { " | url=$it" } ?: ""}${exception?.let { " | ex=${it.message}" } ?: ""}")
        }

        // Processes currently running remux.
        /**
         * Maps each running remux process to its list of files; the concurrent map lets several
         * threads add and remove entries without an external lock.
         */
        private val activeRemuxes = ConcurrentHashMap<Process, List<File>>()

        /** True when [free] bytes hold a remux copy of a [sourceBytes] file plus [MIN_FREE_BYTES] headroom. */
        internal fun hasSpaceForRemux(free: Long, sourceBytes: Long): Boolean = free > sourceBytes + MIN_FREE_BYTES

        /** Remux timeout: 300 s, plus one second for every 10 MiB of [sourceBytes]. */
        internal fun remuxTimeoutSeconds(sourceBytes: Long): Long = 300L + sourceBytes / (10L * 1024 * 1024)
    }

    /**
     * When null, cancel only records flags and signals nothing.
     *
     * Volatile so a thread other than the downloading one sees the running curl process as soon as
     * it is stored, and sees it cleared once the download ends.
     * cancel reads this once into a local, so a concurrent change cannot swap the process between
     * the null check and the kill.
     *
     * Set right after the process starts and cleared in finally, so another thread can only reach
     * the process while this method is running.
     */
    /** 현재 실행 중인 프로세스 */
    @Volatile
    private var currentProcess: Process? = null

    /**
     * Once set to true after a fatal Streamlink failure, later calls on this instance skip
     * planStreamlink and run the yt-dlp command for live streams.
     */
    /** streamlink 사용 중지 여부 */
    @Volatile
    private var streamlinkDisabled = false

    /**
     * Chooses between the graceful path and the immediate-kill path in cancel.
     *
     * True from the start of a live attempt until finally, including the time spent placing or
     * discarding the recording.
     */
    /** 라이브 다운로드 진행 중 플래그 */
    @Volatile
    private var isLiveDownloading = false

    /**
     * Marks a live stop started by coroutine cancellation; the live branches after the process
     * exits read it to decide whether partial data is saved as a user stop.
     * Set by cancel both for a running live download and when no process exists yet.
     */
    /** 사용자가 라이브 다운로드를 중단했는지 여부 */
    @Volatile
    private var userStoppedLive = false

    /**
     * Checked both before any work and right after the process starts, so a cancel that arrives
     * before the process exists still takes effect.
     * Set at the very start of every cancel call, before any process check.
     *
     * Read right after curl starts, so a cancel flagged before currentProcess was assigned still
     * kills the new process.
     */
    /** 취소 요청 여부 */
    @Volatile
    private var cancelRequested = false

    /**
     * While null, awaitLiveFinalize returns immediately.
     *
     * A fresh one-count latch is made for each live attempt and counted down in finally, so
     * anything waiting on it is released only after the recording is placed or cleaned up.
     */
    /** 라이브 다운로드 마무리를 기다리는 latch */
    @Volatile
    private var liveFinalizeLatch: CountDownLatch? = null

    /** Absolute path of the file [placeLiveRecording] last placed. */
    @Volatile
    var lastPlacedLivePath: String? = null
        private set

    fun getLastLiveFinalPath(): String? = lastPlacedLivePath

    /**
     * Holds the latest forced-kill timer, and scheduling a new one cancels it, so at most one
     * fallback is pending from this class.
     * Cancelled and cleared in finally, so a forced-kill fallback scheduled during a graceful stop
     * does not outlive its attempt.
     */
    @Volatile
    internal var fallbackTimer: Timer? = null

    /**
     * Read in finally to remove this attempt's entry from liveProcessRegistry, then reset to null.
     */
    /** Pid of the live-recording yt-dlp process registered by [registerLiveProcess]. */
    /** 등록된 라이브 프로세스 PID */
    @Volatile
    private var registeredLivePid: Long? = null

    /*
     * Wraps the yt-dlp command-line tool behind the Downloader interface. Process-wide bookkeeping
     * lives in the companion object, and per-instance live-download state lives in volatile fields. In
     * the code here, extractM3u8FromPage runs yt-dlp on the IO dispatcher so that it saves the fetched
     * page as a .dump file without downloading any media. It then finds that file and passes its text
     * to parseM3u8FromContent. Cookie arguments are built before the process starts and are closed in
     * finally on every exit path.
     */

    /**
     * extractable 사이트인지 확인 (missav 등)
     */
    fun isExtractableSite(url: String): Boolean {
        // Matches anywhere in the string, so a URL containing "missav.com" in its path or query
        // also counts.
        return EXTRACTABLE_SITES.any { url.contains(it) }
    }

    override suspend fun extractM3u8FromPage(pageUrl: String, browser: String): Result<ExtractionResult> =
        withContext(Dispatchers.IO) {
            // Fails at once when no binary is found, before any cookie arguments are built.
            // With no yt-dlp binary, the method fails before creating any directory or process.
            val ytDlpPath = findYtDlpPath()
                ?: return@withContext Result.failure(Exception("yt-dlp를 찾을 수 없습니다."))

            var process: Process? = null
            var tempDir: File? = null
            // Built before the try so that finally can close it however the try exits.
            val cookieArgs = CookieArgs.build(listOf(pageUrl), browser)
            try {
                // A new folder under the JVM temp directory for each call, so a dump of another
                // extraction is never found here; finally deletes it.
                // 임시 디렉토리에 페이지 다운로드
                tempDir = Files.createTempDirectory("svd-extract").toFile()

                val args = buildList {
                    add(ytDlpPath)
                    // 출력 인코딩 UTF-8
                    addAll(OUTPUT_ENCODING_ARGS)
                    // JS 런타임 인자
                    addAll(getJsRuntimeArgs())
                    // The impersonation target depends on os.name: one target for Windows and
                    // another for everything else.
                    // 브라우저 TLS 위장 (호스트 OS 에 맞춘 대상)
                    // The impersonation target follows the host OS, as DEFAULT_USER_AGENT does.
                    add("--impersonate")
                    add(
                        if (System.getProperty("os.name").lowercase().contains("windows")) "edge-101:windows-10"
                        else "chrome-131:macos-14"
                    )
                    addAll(cookieArgs.args)
                    // With --skip-download, yt-dlp saves the fetched page and prints where it
                    // saved it; the "Saving request to" line parsed below depends on this.
                    // With --write-pages and --skip-download, yt-dlp saves the fetched page as a .dump
                    // file and reports it with a "Saving request to" line, which the regex below
                    // relies on.
                    add("--write-pages")
                    add("--skip-download")
                    // 소켓 타임아웃 15초
                    add("--socket-timeout"); add("15")
                    add("-P"); add(tempDir.absolutePath)
                    add(pageUrl)
                }

                process = ProcessBuilder(args)
                    .directory(tempDir)
                    .redirectErrorStream(true)
                    .withSystemCa()
                    .start()

                // Read stdout to find the dump file path
                // 비동기로 출력 읽기
                val outputFuture = CompletableFuture.supplyAsync {
                    // Reading on another thread keeps the merged output pipe drained, so the child
                    // cannot stall on a full buffer while waitFor blocks.
                    process.inputStream.bufferedReader().readText()
                }

                // Waits up to 60 seconds; on timeout the child is killed and a failure is
                // returned, and finally still closes the cookies.
                val finished = process.waitFor(60, TimeUnit.SECONDS)
                if (!finished) {
                    process.destroyForcibly()
                    return@withContext Result.failure(Exception("추출 시간 초과 (60초)"))
                }

                // If the reader does not finish within 5 seconds the output becomes empty, and the
                // regex then fails with the page-download error.
                val output = try {
                    // Allows the reader 5 more seconds; any failure yields an empty string, which
                    // then fails the regex match.
                    outputFuture.get(5, TimeUnit.SECONDS)
                } catch (_: Exception) { "" }

                // Find dump file path from output: "Saving request to /path/to/file.dump"
                // Group 1 of the first match is the reported path, which ends in ".dump".
                val dumpFileName = Regex("Saving request to (.+\\.dump)")
                    .find(output)?.groupValues?.get(1)
                    ?: return@withContext Result.failure(Exception("페이지를 다운로드할 수 없습니다."))

                // Tries three places in order: the printed path, the same file name inside
                // tempDir, and then the first .dump file in tempDir.
                var dumpFile = File(dumpFileName)
                if (!dumpFile.exists()) {
                    // Try just the filename in temp dir
                    dumpFile = File(tempDir, File(dumpFileName).name)
                }
                if (!dumpFile.exists()) {
                    // Try to find any dump file in temp dir
                    val anyDump = tempDir.listFiles()?.firstOrNull { it.extension == "dump" }
                    if (anyDump != null) {
                        dumpFile = anyDump
                    } else {
                        return@withContext Result.failure(Exception("덤프 파일을 찾을 수 없습니다."))
                    }
                }

                val pageContent = dumpFile.readText()

                val result = parseM3u8FromContent(pageContent, pageUrl)

                // Clean up
                dumpFile.delete()

                // The dump is deleted only when parsing returned without throwing; the parse
                // result is passed back unchanged.
                result
            } catch (e: Exception) {
                // The child may still be running if the exception came before waitFor finished, so
                // it is killed here.
                // Early returns inside the try do not reach this block, so only thrown exceptions get
                // a forced kill and captureError.
                process?.destroyForcibly()
                captureError("m3u8 extraction failed", pageUrl, e)
                Result.failure(Exception("추출 오류: ${e.message}"))
            } finally {
                cookieArgs.close()
                tempDir?.deleteRecursively()
            }
        }

    /*
     * Finds stream URLs in page HTML and checks whether a live stream is currently on air, either
     * through a direct room check or by running yt-dlp as a child process. probeLiveStatus tries the
     * direct check first when the URL yields a room slug and the shared gate allows it, then falls
     * back to the injected runner or the built-in yt-dlp run. The gate is reserved before the direct
     * fetch and told the outcome afterwards. Every status result passes through the shared
     * ProbeLogThrottle, which decides whether the result is logged.
     *
     * Runs yt-dlp as an external process to ask whether a URL is currently live, and scans page
     * content for an m3u8 playlist URL. Both probe methods move to the IO dispatcher and call
     * runIsLiveProbe, which builds the command, starts the process with stderr merged into stdout, and
     * returns the output with a timeout flag, or null on failure. probeIsLive reduces that output to a
     * boolean under a 12 s limit. probeLiveStatus classifies it into a LiveProbeStatus under a 60 s
     * limit and lets a shared throttle decide what gets logged. The content parser tries a packed
     * pipe-separated token list first and then falls back to the first plain m3u8 URL.
     */

    /**
     * Tries two patterns in order and returns the first hit, so a packed word-list URL wins over
     * any plain .m3u8 link on the same page.
     */
    private fun parseM3u8FromContent(content: String, pageUrl: String): Result<ExtractionResult> {
        // 2. Rebuild the surrit playlist UUID from a packed 'm3u8|<parts>|...' word list.
        // eval 패턴: 'm3u8|hex|hex|surrit|...|playlist'
        val evalPattern = Regex("""'m3u8\|([^']+)'""")
        evalPattern.find(content)?.let { evalMatch ->
            val parts = evalMatch.groupValues[1].split("|")
            // surrit 위치 찾기
            // indexOf gives -1 when the word is absent, and the check below also rejects index 0.
            val surritIndex = parts.indexOf("surrit")
            // Index 0 and a missing marker (-1) both skip this branch and go straight to the
            // fallback.
            if (surritIndex > 0) {
                // surrit 앞의 hex 파트들을 역순으로 이어 UUID 구성
                val hexParts = mutableListOf<String>()
                // The bound stops before surritIndex - 1, so the word just before "surrit" is
                // never taken; with parts [a,b,c,d,e,x,surrit], i runs over 0..4 and collects
                // a..e.
                for (i in 0 until surritIndex - 1) {
                    if (parts[i].matches(Regex("[a-f0-9]+"))) {
                        hexParts.add(parts[i])
                    }
                }
                // At least five hex parts are required; any beyond the first five are ignored.
                if (hexParts.size >= 5) {
                    // The hex words are put together in reverse order, so a,b,c,d,e becomes
                    // e-d-c-b-a; words past the fifth are ignored.
                    val uuid = "${hexParts[4]}-${hexParts[3]}-${hexParts[2]}-${hexParts[1]}-${hexParts[0]}"
                    val m3u8Url = "https://surrit.com/$uuid/playlist.m3u8"
                    val (title, thumbnail) = pageTitleAndThumbnail(content)
                    return Result.success(ExtractionResult(m3u8Url, pageUrl, title, thumbnail))
                }
            }
        }

        // 3. Direct .m3u8 URL on the page.
        // fallback: 일반 m3u8 URL 패턴 찾기
        val directM3u8Pattern = Regex("""https?://[^"'\s]+\.m3u8[^"'\s]*""")
        // This fallback returns no title or thumbnail.
        // The fallback takes the first http(s) URL containing .m3u8, ending at a quote or
        // whitespace, and carries no title or thumbnail.
        directM3u8Pattern.find(content)?.let { return Result.success(ExtractionResult(it.value, pageUrl)) }

        return Result.failure(Exception("m3u8 URL을 찾을 수 없습니다."))
    }

    private fun pageTitleAndThumbnail(content: String): Pair<String?, String?> {
        // 제목 추출
        // Matches og:title with its attributes in either order; the page's <title> is used only
        // when neither order matches.
        val ogTitleMatch = Regex("""og:title"[^>]+content="([^"]+)"""")
            .find(content) ?: Regex("""content="([^"]+)"[^>]+og:title""").find(content)
        val titleMatch = Regex("""<title>([^<]+)</title>""").find(content)
        // Only the title gets HTML entities decoded; the thumbnail URL is returned as it appears
        // in the page.
        val title = (ogTitleMatch?.groupValues?.get(1)?.trim()
            ?: titleMatch?.groupValues?.get(1)?.trim())?.let { decodeHtmlEntities(it) }
        // 썸네일 추출
        val thumbnail = Regex("""og:image"[^>]+content="([^"]+)"""")
            .find(content)?.groupValues?.get(1)?.trim()
        return title to thumbnail
    }

    override suspend fun probeIsLive(url: String, referer: String?): Boolean =
        withContext(Dispatchers.IO) {
            // No process is started when shouldProbeLive rejects the URL; the answer is simply
            // false.
            if (!shouldProbeLive(url)) return@withContext false

            // is_live 조회 — timeout 시 라이브 아님으로 처리
            val timeoutSeconds = 12L
            // A null result (no yt-dlp path, or an exception) and a timeout both end as false, so
            // false here means "not confirmed live" rather than "known not live".
            val (liveOut, timedOut) = runIsLiveProbe(url, referer, timeoutSeconds)
                ?: return@withContext false
            if (timedOut) return@withContext false

            // Only a line that trims to True, in any case, counts as live; False, NA or error text
            // leave the result false.
            val isLive = liveOut
                .lineSequence()
                .any { it.trim().equals("True", ignoreCase = true) }
            DebugLog.log("yt-dlp", "probeIsLive=$isLive url=${DebugLog.brief(url, 120)}")
            isLive
        }

    override suspend fun probeLiveStatus(url: String, referer: String?): LiveProbeStatus = withContext(Dispatchers.IO) {
        // Chaturbate rooms: try the direct edge check first when enabled.
        var path = "ytdlp"
        val roomSlug = if (directSiteProbe) LiveMasterResolver.chaturbateRoomSlug(url) else null
        if (roomSlug != null) {
            // A null wait means the gate is paused; a positive value is the delay this caller must
            // wait before the direct fetch.
            val gateWaitMs = directProbeGate.reserve()
            if (gateWaitMs == null) {
                // Gate paused: skip the direct check and fall through to yt-dlp.
                path = "fallback_paused"
            } else {
                if (gateWaitMs > 0) delay(gateWaitMs)
                val data = fetchChaturbateEdgeForProbe(roomSlug)
                val status = LiveMasterResolver.chaturbateProbeStatus(data)
                // record is called on every direct attempt, success or not; a true return only
                // triggers the log line below.
                if (directProbeGate.record(ok = status != null)) {
                    DebugLog.log(tag = "yt-dlp", message = "chaturbate direct check failing often — using yt-dlp only for 5 minutes")
                }
                if (status != null) {
                    logProbe(url, status, "direct") { " (direct)" }
                    return@withContext status
                }
                // Distinguishes a fetch that returned nothing from one whose data gave no status,
                // so the log shows why yt-dlp was used.
                path = if (data == null) "fallback_noresponse" else "fallback_status"
            }
        }
        // A null from the injected runner also falls through to the built-in run with the longer
        // 60-second limit.
        // A null result returns UNKNOWN directly, skipping classification and the throttled
        // logging below.
        val (output, timedOut) = isLiveProbeRunner?.invoke(url, referer)
            ?: runIsLiveProbe(url, referer, timeoutSeconds = 60) ?: return@withContext LiveProbeStatus.UNKNOWN
        val status = classifyLiveProbeOutput(output, timedOut)

        // UNKNOWN results carry a short reason: the first ERROR line or a timeout note.
        logProbe(url, status, path) {
            // Only UNKNOWN results get a reason, and a timeout wins over any output because
            // timed-out runs return empty output.
            when {
                status != LiveProbeStatus.UNKNOWN -> ""
                // Because stderr is merged into out, yt-dlp error messages appear here;
                // the first line containing ERROR, cut to 200 characters, is appended in
                // parentheses.
                !timedOut -> output.lineSequence().firstOrNull { it.contains("ERROR") }
                    ?.let { " (${DebugLog.brief(it.trim(), 200)})" } ?: ""
                else -> " (timed out)"
            }
        }
        status
    }

    /** Logs a probe result through the shared throttle, plus any summary line it emits. */
    private inline fun logProbe(url: String, status: LiveProbeStatus, path: String, why: () -> String) {
        // The throttle may hold back the status line and separately return a summary, so both
        // outcomes are checked below.
        // 같은 URL의 반복 결과 로그를 줄이기 위해 throttle 결정에 따름
        val decision = ProbeLogThrottle.shared.record(
            url = url, status = status.name,
            nowMs = System.currentTimeMillis(),
        )
        if (decision.logLine) DebugLog.log(
            tag = "yt-dlp",
            message = "probeLiveStatus=$status path=$path url=${DebugLog.brief(url, 120)}${why()}",
        )
        // The throttle's summary is logged even when logLine suppressed the per-call line.
        decision.summary?.let { DebugLog.log("yt-dlp", it) }
    }

    /**
     * is_live 단발 조회. (출력, timeout 여부)를 반환한다.
     * yt-dlp 경로가 없거나 실패/예외 시 null.
     */
    private fun runIsLiveProbe(
        url: String,
        referer: String?,
        timeoutSeconds: Long
    ): Pair<String, Boolean>? {
        val ytDlpPath = findYtDlpPath() ?: return null
        var process: Process? = null

        // The finally block force-kills the process on every exit path, including the normal
        // return and the timeout return.
        return try {
            val command = buildList {
                // OUTPUT_ENCODING_ARGS comes before the JS runtime arguments and the probe
                // options, and the URL is always the last argument.
                add(ytDlpPath)
                addAll(OUTPUT_ENCODING_ARGS)
                addAll(getJsRuntimeArgs())
                add("--no-playlist")
                // stderr가 합쳐진 출력에 extractor 경고가 섞이지 않도록 함
                add("--no-warnings")
                add("--socket-timeout"); add("10")
                add("--print"); add("%(is_live)s")
                add("--user-agent"); add(DEFAULT_USER_AGENT)
                if (!referer.isNullOrBlank()) {
                    add("--add-header"); add("Referer: $referer")
                }
                // The URL is added last so every option precedes it on the command line.
                add(encodeUrlSpecialChars(url))
            }
            // yt-dlp runs from its own folder, and stderr is merged into stdout so ERROR lines
            // reach the reason text above.
            val pb = ProcessBuilder(command)
                .directory(File(ytDlpPath).parentFile)
                .redirectErrorStream(true)
            val p = pb.withSystemCa().start()
            process = p

            // waitFor 동안 출력 버퍼가 막히지 않도록 stdout을 비동기로 읽음
            val outputFuture = CompletableFuture.supplyAsync {
                p.inputStream.bufferedReader().readText()
            }

            val finished = p.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!finished) {
                p.destroyForcibly()
                // Output gathered before the timeout is discarded; callers only see the timeout
                // flag.
                return Pair("", true)
            }
            val out = try {
                // Once the process has exited, the reader gets at most 2 s to finish; failure or
                // delay yields empty output rather than null.
                outputFuture.get(2, TimeUnit.SECONDS)
            } catch (_: Exception) {
                ""
            }
            Pair(out, false)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit path, including the early returns above, so no yt-dlp process is
            // left running.
            process?.destroyForcibly()
        }
    }

    /*
     * After a restart, this stops recorder processes left by a previous run, waits five seconds,
     * removes stale hidden temp directories and moves recoverable recordings into their output
     * folders. Orphan recorders are stopped first so that none is still writing into a temp directory
     * while it is being judged. The companion's shared set of active temp dirs and its process
     * registry let the cleanup skip whatever the current run owns. Recovered files are remuxed to mp4
     * and renamed if the target name already exists.
     *
     * Recovers live recordings that a previous app run left unfinished and clears its stale hidden
     * temp dirs. Recovery first stops orphan recorder processes, waits, then asks
     * planHiddenTempCleanup which dirs to delete and which files to move to their final folder. Temp
     * dirs in the companion's activeTempDirs set are shared by every instance in the process and are
     * excluded from both planning and orphan selection. Stopping recorders must precede planning, or
     * their part files could still be changing.
     */

    override suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            // Stop recorders left behind by a previous run before touching their temp dirs.
            terminateOrphanRecorders()

            // Give the file system a quiet period before judging which temp dirs are stale.
            // Baseline for the quiet period, then give the stopped recorders
            // time to settle.
            val quietSinceMs = System.currentTimeMillis()
            // The timestamps taken before and after this wait both go to the planner, along with a
            // copy of the active temp dirs, so later changes to the shared set cannot alter the
            // plan.
            // quietSinceMs is taken before this wait, so the planner always sees a quiet window of
            // at least 5000 ms.
            delay(RECOVERY_QUIET_WINDOW_MS)
            val downloadDirs = outputDirs.map { File(it) }
            val plan =
                planHiddenTempCleanup(
                    downloadDirs,
                    quietSinceMs,
                    System.currentTimeMillis(),
                    activeTempDirs.toSet(),
                )
            // Directories marked for deletion are removed before any recovery starts, and each
            // path is logged cut to 160 characters.
            plan.deleteDirs.forEach { dir ->
                DebugLog.log(
                    "yt-dlp",
                    "removed leftover temp dir: ${DebugLog.brief(dir.absolutePath, 160)}",
                )
                cleanupHiddenTempDir(dir)
            }
            val files = plan.recover

            // Recover files from each directory individually, grouping by their specific temp directory
            files
                .groupBy { it.parentFile }
                .flatMap { (hiddenTempDir, directoryFiles) ->
                    // The final destination sits two levels above the temp directory.
                    // The final folder is two levels above a candidate's temp dir; for /out/a/b/file the
                    // temp dir is /out/a/b and the final folder is /out.
                    val downloadDir = hiddenTempDir?.parentFile?.parentFile ?: return@flatMap emptyList()
                    directoryFiles
                        .mapNotNull { file ->
                            runCatching {
                                    // A move that throws becomes null through runCatching, and a
                                    // move counts as recovered only if the source file is gone
                                    // afterwards.
                                    moveToFinalDestination(
                                        sourceFilePath = file.absolutePath,
                                        downloadDir = hiddenTempDir,
                                        outputDir = downloadDir.absolutePath,
                                        uniquifyIfExists = true,
                                        remuxToMp4 = true,
                                    )
                                }
                                .getOrNull()
                                ?.takeIf { !file.exists() }
                        }
                        .also { recoveredPaths ->
                            recoveredPaths.forEach { path ->
                                DebugLog.log("yt-dlp", "recovered live recording: ${DebugLog.brief(path, 160)}")
                            }
                            // Only drop the temp dir once every file in it has been saved.
                            if (recoveredPaths.size == directoryFiles.size) {
                                // With three files and only two moved, for example, the directory
                                // stays so the remaining file is tried again on a later run.
                                cleanupHiddenTempDir(hiddenTempDir)
                            }
                        }
                }
        }

    /**
     * Stops live-recorder processes left behind by the previous app run, so their
     * part files settle before [planHiddenTempCleanup] runs. The previous run
     * persisted their identity in [LiveProcessRegistry]; a process is stopped only
     * if [isSameRecorderProcess] confirms it is still the recorded one.
     */
    private suspend fun terminateOrphanRecorders() {
        // On Windows the orphan is stopped with destroy; elsewhere it is sent SIGINT through the
        // kill command.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        // Children of this process are not orphans.
        // These are the pids of this process's direct children, so recorders started by the
        // current run are not treated as leftovers.
        val ownChildPids = ProcessHandle.current().children().map { it.pid() }.toList().toSet()
        val previous = selectPreviousRunEntries(
            liveProcessRegistry.load(),
            activeTempDirs.toSet(),
            ownChildPids,
        )
        // Records whose pid no longer exists are skipped; a missing start time is passed as null
        // and left for isSameRecorderProcess to judge.
        // Keep only entries whose pid still belongs to the same recorder process.
        val orphans = previous.mapNotNull { rec ->
            val handle = ProcessHandle.of(rec.pid).orElse(null) ?: return@mapNotNull null
            val startMs = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null)
            // A start time that cannot be read is passed on as null.
            if (isSameRecorderProcess(rec, handle.isAlive(), startMs)) {
                handle
            } else {
                null
            }
        }
        // Done deciding: drop the previous-run records.
        // Every previous entry leaves the registry, including those whose process has already
        // exited, so none is examined again.
        liveProcessRegistry.removeAll(previous.map { it.pid })
        if (orphans.isEmpty()) return
        DebugLog.log("yt-dlp", "terminating ${orphans.size} orphan live recorder(s)")
        // Snapshot the subtree before signalling the roots, since a root may exit
        // before its children do.
        val subtree = orphans.flatMap { h -> runCatching { h.descendants().toList() }.getOrDefault(emptyList()) }
        orphans.forEach { h ->
            // SIGINT lets the recorder finalize its output before exiting.
            if (isWindows) h.destroy()
            else runCatching { Runtime.getRuntime().exec(arrayOf("kill", "-INT", h.pid().toString())).waitFor() }
        }
        // Wait for a graceful exit, then force whatever is still running.
        val deadline = System.currentTimeMillis() + ORPHAN_GRACEFUL_WAIT_MS
        // Polls every 200 ms for at most 10 s, about 50 checks, before the survivors are killed
        // forcibly, descendants first.
        while (System.currentTimeMillis() < deadline && (orphans + subtree).any { it.isAlive }) delay(200)
        // Anything still alive after the deadline is killed forcibly, and failures are
        // ignored.
        (subtree + orphans).filter { it.isAlive }.forEach { runCatching { it.destroyForcibly() } }
    }

    // Direct media URLs are not probed for live streams.
    private fun shouldProbeLive(url: String): Boolean =
        !isDirectMediaUrl(url)

    /*
     * Fetches a video's format metadata on the desktop by running the yt-dlp command-line tool and
     * parsing its JSON output. queryFormats drives an escalating retry chain: a plain query, then
     * impersonation, then browser cookies, then on Windows a retry without extension cookies or with
     * another browser. Each step calls executeQueryFormats, which builds the command, starts the
     * process and reads its merged output on a separate thread. Failures are mapped twice:
     * formatUserFriendlyError gives the message and classifyErrorCode gives the code. An error whose
     * code stops the retry chain ends the chain at once, since later steps would not change it.
     *
     * Asks the yt-dlp executable for a URL's available formats as JSON and turns the answer into a
     * FormatQueryResult. queryFormats makes attempts in a fixed order, each allowing yt-dlp more:
     * plain, then with impersonation, then with browser cookies, and on Windows one last try with the
     * other cookie browser. Every attempt runs through executeQueryFormats, which builds the command
     * line, runs the process with a 60-second limit and maps a nonzero exit or blank output to a
     * message and an error code. An attempt that succeeds, or whose error code ends the retry chain,
     * is returned at once.
     */

    /**
     * Returns the first Success, otherwise the error from the last step attempted. The whole chain
     * runs on the IO dispatcher because each step blocks on an external process for up to 60
     * seconds.
     */
    override suspend fun queryFormats(url: String, browser: String?): FormatQueryResult =
        withContext(Dispatchers.IO) {
            // Without an executable no step can run, so this returns YTDLP_NOT_FOUND with debug
            // info appended to the message.
            val ytDlpPath = findYtDlpPath()
                ?: return@withContext FormatQueryResult.Error(
                    "yt-dlp를 찾을 수 없습니다.\n${getDebugInfo()}",
                    code = DownloadErrorCode.YTDLP_NOT_FOUND,
                )

            val osName = System.getProperty("os.name").lowercase()
            // Only Windows gets the fourth-step retries below.
            val isWindows = osName.contains("windows")

            // 1차 시도: 쿠키 없이 조회
            // 1st attempt: no impersonation, no cookies
            val result1 = executeQueryFormats(ytDlpPath, url, useImpersonate = false, useCookies = false)
            if (result1 is FormatQueryResult.Success) return@withContext result1

            // 즉시 실패 에러: 폴백 무의미
            // An error whose code has stopsRetryChain set is returned unchanged, so the later
            // attempts with impersonation or cookies never run.
            if (stopsQueryChain(result1)) {
                return@withContext result1
            }

            // A result that is neither Success nor Error is logged with the text "unknown".
            val error1 = (result1 as? FormatQueryResult.Error)?.message ?: "unknown"
            captureError("queryFormats 1차 실패 (쿠키X, impersonateX): $error1", url)

            // 2차 시도: --impersonate 사용, 쿠키 없이
            log("[DEBUG] queryFormats: 1차 시도 실패, --impersonate로 재시도 (쿠키 없이)")
            val result2 = executeQueryFormats(ytDlpPath, url, useImpersonate = true, useCookies = false)
            if (result2 is FormatQueryResult.Success) return@withContext result2

            if (stopsQueryChain(result2)) {
                return@withContext result2
            }

            val error2 = (result2 as? FormatQueryResult.Error)?.message ?: "unknown"
            captureError("queryFormats 2차 실패 (쿠키X, impersonateO): $error2", url)

            // 3차 시도: 브라우저 쿠키 + impersonate
            log("[DEBUG] queryFormats: 2차 시도 실패, 쿠키로 재시도")
            // Only this attempt and the Windows fallback pass a browser, because the earlier
            // attempts add no cookie flags at all.
            val result3 = executeQueryFormats(
                ytDlpPath,
                url,
                useImpersonate = true,
                useCookies = true,
                browser = browser
            )
            if (result3 is FormatQueryResult.Success) return@withContext result3

            // 즉시 실패 에러: 폴백 무의미
            if (stopsQueryChain(result3)) {
                return@withContext result3
            }

            // 4차 시도: 3차에서 확장 쿠키를 사용했다면 확장 쿠키 없이 브라우저 쿠키 DB로 재시도 (Windows)
            if (isWindows) {
                val queryUrlList = listOf(url)
                val queryBrowser = browser ?: defaultCookieBrowser()
                // Recomputes, for the same URL and browser that step three used, whether extension
                // cookies were chosen. Only then does retrying with allowExtensionCookies = false
                // change the cookie source.
                val willUseExtAny = CookieArgs.willUseExtensionCookies(queryUrlList, queryBrowser)
                if (willUseExtAny) {
                    log("[DEBUG] queryFormats: 3차 확장 쿠키 실패, 브라우저 쿠키 DB 로 재시도")
                    val result4 =
                        executeQueryFormats(ytDlpPath, url, useImpersonate = true, useCookies = true, browser = browser, allowExtensionCookies = false)
                    // This branch returns result4 whether it succeeds or fails, so the
                    // alternate-browser retry below never runs once extension cookies were in
                    // play.
                    return@withContext result4
                }
            }

            // 4차 시도: 다른 브라우저 쿠키 (쿠키 DB 잠금 시)
            // Windows: on a cookie access error, retry with the other browser
            if (isWindows) {
                // Matches on the message produced by formatUserFriendlyError, not raw yt-dlp
                // output, which is why a Korean phrase sits among the English ones.
                // Defaulting to an empty string means a non-Error result matches none of the
                // markers, so result3 is returned.
                val errorMsg = (result3 as? FormatQueryResult.Error)?.message ?: ""
                val isCookieError = errorMsg.contains("Could not copy") ||
                        errorMsg.contains("database is locked") ||
                        errorMsg.contains("브라우저가 실행") ||
                        errorMsg.contains("cookie")
                if (isCookieError) {
                    // Example: browser "chrome", or a message naming Chrome, retries with "edge";
                    // any other browser, including null, retries with "chrome".
                    val altBrowser = when {
                        browser == "chrome" || errorMsg.contains("Chrome") -> "edge"
                        else -> "chrome"
                    }
                    log("[DEBUG] queryFormats: 3차 쿠키 잠금, $altBrowser 으로 재시도")
                    val result4 = executeQueryFormats(
                        ytDlpPath,
                        url,
                        useImpersonate = true,
                        useCookies = true,
                        browser = altBrowser
                    )
                    // result4 is returned whether it succeeds or fails, and no further attempt
                    // follows.
                    return@withContext result4
                }
            }

            // Reached when step three failed and no Windows retry applied.
            result3
        }

    /**
     * 즉시 실패 에러인지 판정한다.
     * 이 유형은 폴백(--impersonate/쿠키)을 반복해도 결과가 변하지 않으므로
     * 실패 시점에 즉시 반환한다.
     */
    private fun stopsQueryChain(result: FormatQueryResult): Boolean =
        (result as? FormatQueryResult.Error)?.code?.stopsRetryChain == true

    /**
     * Runs one yt-dlp query and turns its exit status and output into a FormatQueryResult.
     * Exceptions are caught and returned as QUERY_FAILED errors instead of propagating.
     */
    private fun executeQueryFormats(
        ytDlpPath: String,
        url: String,
        useImpersonate: Boolean,
        useCookies: Boolean = true,
        browser: String? = null,
        allowExtensionCookies: Boolean = true
    ): FormatQueryResult {
        // Declared outside try so the catch block can kill a process that was already started.
        var process: Process? = null
        // Built before try so finally can close it on every path, including the early timeout
        // return.
        val cookieArgs = if (useCookies) {
            // Default cookie browser per OS when none is given
            // On Windows a missing browser defaults to edge, and on other systems
            // detectMacOSBrowser picks one.
            CookieArgs.build(listOf(url), browser ?: defaultCookieBrowser(), allowExtensionCookies = allowExtensionCookies)
        } else null

        try {
            val osName = System.getProperty("os.name").lowercase()
            val isWindows = osName.contains("windows")

            val command = buildList {
                add(ytDlpPath)
                addAll(OUTPUT_ENCODING_ARGS)
                addAll(getJsRuntimeArgs())
                addAll(getFfmpegArgs())
                // -j makes yt-dlp print the media info as JSON, and --no-playlist limits it to the
                // single item, which is the output parseJsonFormats receives.
                add("-j") // JSON 출력
                add("--no-playlist")
                add("--socket-timeout"); add("30")
                add("--user-agent"); add(DEFAULT_USER_AGENT)
                // 쿠키 인자 적용
                cookieArgs?.let { addAll(it.args) }
                // Add impersonation if requested
                if (useImpersonate) {
                    add("--impersonate")
                    // The impersonation target depends on the OS: an Edge-on-Windows profile on
                    // Windows, a generic chrome target elsewhere.
                    add(if (isWindows) "edge-101:windows-10" else "chrome")
                }
                // yt-dlp gets the encoded URL, while error capture still reports the original url.
                add(encodeUrlSpecialChars(url)) // URL 이스케이프 처리
            }

            // 디버그: 실제 실행되는 명령어 출력
            log("[DEBUG] queryFormats command (impersonate=$useImpersonate): $command")

            // yt-dlp 디렉토리를 작업 디렉토리로 설정
            val ytDlpDir = File(ytDlpPath).parentFile

            // 시스템 CA 인증서를 프로세스에 적용
            // Merging stderr into stdout puts yt-dlp's error text into the same string that is
            // classified and shown to the user below.
            val processBuilder = ProcessBuilder(command)
                .directory(ytDlpDir)
                .redirectErrorStream(true)
                .withSystemCa()

            // Windows: yt-dlp의 _internal 폴더 내 DLL은 PATH 등록 필요
            val internalDir = File(ytDlpDir, "_internal")
            if (isWindows && internalDir.exists()) {
                val env = processBuilder.environment()
                val currentPath = env["PATH"] ?: ""
                // Prepended with the Windows ";" separator so DLLs in _internal are found before
                // other PATH entries.
                env["PATH"] = "${internalDir.absolutePath};$currentPath"
                log("[DEBUG] Added _internal to PATH: ${internalDir.absolutePath}")
            }

            process = processBuilder.start()

            // 출력 읽기 (별도 스레드)
            // Read the output on another thread so the wait below can time out
            val outputFuture = CompletableFuture.supplyAsync {
                // Draining the pipe on another thread keeps a full output buffer from blocking
                // yt-dlp until waitFor times out. Because stderr is merged into stdout, this text
                // holds both the JSON and any error messages.
                process.inputStream.bufferedReader().readText()
            }

            // 타임아웃 대기
            // 60 second timeout
            val completed = process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)

            // On timeout the process is killed and whatever output was read is discarded.
            if (!completed) {
                process.destroyForcibly()
                return FormatQueryResult.Error(
                    "조회 시간 초과 (60초)",
                    code = DownloadErrorCode.QUERY_TIMEOUT,
                )
            }

            val output = try {
                // After exit the reader should finish quickly; the 5-second cap bounds a stuck
                // read, and any failure yields empty output, which takes the error path below.
                outputFuture.get(5, java.util.concurrent.TimeUnit.SECONDS)
            } catch (e: Exception) {
                ""
            }

            // Success needs both exit code 0 and non-blank output. Exit 0 with empty output falls
            // through to the error path and usually classifies as QUERY_FAILED.
            if (process.exitValue() == 0 && output.isNotBlank()) {
                return parseJsonFormats(output)
            } else {
                // 사용자 친화적 에러 메시지 생성
                val userFriendlyError = formatUserFriendlyError(output)
                // Message and code come from parallel checks of the same output, so the condition
                // order in both functions should stay aligned.
                val errorCode = classifyErrorCode(output)
                captureError("Format query failed: $userFriendlyError", url)
                return FormatQueryResult.Error(userFriendlyError, code = errorCode)
            }
        } catch (e: Exception) {
            // Null-checked because the exception may come before start() assigned the process.
            // Exceptions, such as a failed process start, kill any started process and map to
            // QUERY_FAILED with the exception message.
            process?.destroyForcibly()
            captureError("Format query exception", url, e)
            return FormatQueryResult.Error(
                "오류: ${e.message}",
                code = DownloadErrorCode.QUERY_FAILED,
            )
        } finally {
            // 쿠키 인자 정리 (useCookies=false 이면 cookieArgs=null 이라 no-op)
            cookieArgs?.close()
        }
    }

    /**
     * 에러 메시지를 사용자 친화적으로 변환
     */
    private fun formatUserFriendlyError(output: String): String {
        // Checks run in order and the first match wins. The Safari case must come before the
        // general cookie-permission case, which Safari output also satisfies. Unmatched output is
        // shown truncated to its first 300 characters.
        // Branches are checked top to bottom and the first match wins, so the Safari case must
        // come before the general cookie case because both match "Operation not permitted" with
        // "Cookies". All matches are case-sensitive substring checks.
        return when {
            // Safari 쿠키 접근 권한 없음
            // macOS Safari sandbox permission error
            output.contains("Operation not permitted") && output.contains("Cookies") &&
                    (output.contains("Safari")) -> {
                buildString {
                    appendLine("Safari 쿠키 접근 권한이 없습니다.")
                    appendLine()
                    appendLine("해결 방법:")
                    appendLine("1. Chrome을 설치하고 해당 사이트에 로그인 후 다시 시도")
                    append("2. 또는 시스템 설정 > 개인정보 보호 및 보안 > 전체 디스크 접근 권한에서 SVD 허용")
                }
            }
            // 일반적인 쿠키 접근 권한 오류
            output.contains("Operation not permitted") && output.contains("Cookies") -> {
                "브라우저 쿠키에 접근할 수 없습니다. Chrome을 설치하고 해당 사이트에 로그인한 후 다시 시도하세요."
            }
            // 쿠키 DB 잠금 오류: 실행 중인 브라우저가 쿠키 DB를 점유 중
            // Cookie database locked or not copyable
            output.contains("database is locked") ||
                    (output.contains("Could not copy") && output.contains("cookie")) -> {
                "브라우저가 실행 중입니다. 브라우저를 종료하고 다시 시도하세요."
            }
            // Matching is case-sensitive substring search, so "login" matches but "Login" alone
            // does not.
            // Matches "login", "logged-in" or "Sign in" anywhere in the output, including inside
            // longer words.
            output.contains("Sign in") || output.contains("login") || output.contains("logged-in") -> {
                "로그인이 필요한 영상입니다. 브라우저에서 해당 사이트에 로그인한 후 다시 시도하세요."
            }
            // Both capitalizations are checked. Output that matches nothing falls to the generic
            // message, which includes only the first 300 characters of the raw output.
            output.contains("Private video") || output.contains("private video") -> {
                "비공개 영상입니다. 접근 권한이 있는 계정으로 로그인하세요."
            }
            else -> "포맷 조회 실패: ${output.take(300)}"
        }
    }

    /**
     * yt-dlp 에러 출력을 [DownloadErrorCode]로 분류.
     * 호출부는 [formatUserFriendlyError]와 함께 사용 — 메시지는 사용자 친화적,
     * 코드는 에러 유형 분기에 사용.
     *
     * Branches are tried top to bottom, so order matters. The Safari cookie case must come before
     * the general cookie case, because any text that matches it also matches the general one. All
     * checks are case-sensitive, and anything unmatched falls back to QUERY_FAILED.
     */
    private fun classifyErrorCode(output: String): DownloadErrorCode = when {
        // Rate limiting is checked first. Output that is both rate-limited and mentions "Sign in"
        // maps to RATE_LIMITED here, while formatUserFriendlyError still describes it as a login
        // problem.
        isRateLimited(output) -> DownloadErrorCode.RATE_LIMITED
        output.contains("Operation not permitted") && output.contains("Cookies") &&
            output.contains("Safari") -> DownloadErrorCode.COOKIE_ACCESS_SAFARI
        output.contains("Operation not permitted") && output.contains("Cookies") ->
            DownloadErrorCode.COOKIE_ACCESS
        output.contains("database is locked") ||
            (output.contains("Could not copy") && output.contains("cookie")) ->
            DownloadErrorCode.BROWSER_RUNNING
        // Uses the same substrings and order as formatUserFriendlyError, so each message case
        // pairs with exactly one code.
        output.contains("Sign in") || output.contains("login") ||
            output.contains("logged-in") -> DownloadErrorCode.LOGIN_REQUIRED
        output.contains("Private video") || output.contains("private video") ->
            DownloadErrorCode.PRIVATE_VIDEO
        else -> DownloadErrorCode.QUERY_FAILED
    }

    /*
     * Turns the JSON text describing one video into a FormatQueryResult using regular expressions and
     * a hand-written bracket scan, not a JSON library. parseJsonFormats is the entry point: it reads
     * the title, the live flag, the format list and the thumbnail, and it turns any exception into an
     * error result. parseFormatsFromJson cuts the formats array into per-format object strings, and
     * parseFormatFromJson maps each one to a VideoFormat. The two decode helpers clean up escaped
     * strings. No state is kept between calls.
     *
     * Parses a media tool's JSON dump and error text into domain results without a JSON library, using
     * regexes and bracket counting. parseJsonFormats is the entry for successful output: it reads the
     * title, live flag and thumbnail, and hands the text to parseFormatsFromJson, which cuts out each
     * format object, converts it with parseFormatFromJson, then filters and ranks the results.
     * classifyErrorCode maps failure text to an error code by substring checks. The decode helpers
     * undo JSON string escapes and HTML entities, and the class keeps no state between calls.
     */

    // --- JSON 파서 헬퍼 함수들 ---

    private fun parseThumbnailUrl(jsonOutput: String): String? {
        // The group accepts escaped characters such as \" so that a quote inside the value does
        // not end the match; only the first "thumbnail" key in the text is used.
        val regex = """"thumbnail"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex()
        val match = regex.find(jsonOutput)
        val url = match?.groupValues?.get(1)?.replace("\\/", "/")
        // Gives null unless the decoded value starts with "http", so a missing or non-URL
        // thumbnail produces no URL.
        return url?.let { decodeUnicodeEscapes(it) }?.takeIf { it.startsWith("http") }
    }

    private fun parseJsonFormats(jsonOutput: String): FormatQueryResult {
        // Any exception during parsing becomes a QUERY_FAILED error carrying the exception
        // message, so this method never throws.
        return try {
            // 간단한 정규식 기반 JSON 파싱
            val titleMatch =
                """"title"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex().find(jsonOutput)
            // JSON escapes are decoded before HTML entities, so an escaped ampersand becomes &
            // before any &amp; is replaced.
            val title = titleMatch?.groupValues?.get(1)
                ?.let { decodeUnicodeEscapes(it) }
                ?.let { decodeHtmlEntities(it) }
            val isLive = parseIsLive(jsonOutput)
            val formats = parseFormatsFromJson(jsonOutput)

            // An empty list becomes NO_FORMATS even when a title was found.
            if (formats.isNotEmpty()) {
                // The thumbnail is read only when at least one format survived, because the error
                // result has no place for it.
                FormatQueryResult.Success(
                    formats,
                    title,
                    isLive,
                    parseThumbnailUrl(jsonOutput)
                )
            } else {
                FormatQueryResult.Error("사용 가능한 포맷이 없습니다.", DownloadErrorCode.NO_FORMATS)
            }
        } catch (e: Exception) {
            FormatQueryResult.Error("JSON 파싱 오류: ${e.message}", DownloadErrorCode.QUERY_FAILED)
        }
    }

    /**
     * Returns at most one format per height plus a single audio-only entry. Within a group, a
     * format with audio beats one without, and then higher fps wins. For example, at height 1080 a
     * 30 fps format with audio beats a 60 fps format without audio. The final list is sorted by
     * height, highest first.
     */
    private fun parseFormatsFromJson(jsonOutput: String): List<VideoFormat> {
        val formats = mutableListOf<VideoFormat>()

        // formats 배열을 찾기
        val formatsStartIndex = jsonOutput.indexOf("\"formats\"")
        if (formatsStartIndex == -1) {
            return emptyList()
        }
        // The scan starts at the first '[' after the first "formats" key, so the key must be
        // followed by its array.
        val arrayStartIndex = jsonOutput.indexOf("[", formatsStartIndex)
        if (arrayStartIndex == -1) {
            return emptyList()
        }

        // 괄호 매칭으로 배열 안의 각 포맷 객체를 추출하고 배열 끝에서 멈춤
        // bracketCount is the nesting depth measured from the formats array's own '['. A depth of
        // 1 means the scan is directly inside the array.
        var bracketCount = 0
        var inObject = false
        var objectStart = -1

        for (i in arrayStartIndex until jsonOutput.length) {
            when (jsonOutput[i]) {
                '[' -> bracketCount++
                ']' -> {
                    bracketCount--
                    if (bracketCount == 0) {
                        // Depth returns to 0 only at the array's own closing ']', which ends the
                        // scan before any later keys are read.
                        break
                    }
                }
                '{' -> {
                    if (bracketCount == 1 && !inObject) {
                        inObject = true
                        objectStart = i
                    }
                    bracketCount++
                }
                '}' -> {
                    bracketCount--
                    if (bracketCount == 1 && inObject) {
                        inObject = false
                        // The substring includes both braces, so the field regexes run on exactly
                        // one format object.
                        val formatJson = jsonOutput.substring(objectStart, i + 1)
                        val format = parseFormatFromJson(formatJson)
                        if (format != null) {
                            formats.add(format)
                        }
                    }
                }
            }
        }
        
        // 필터링 및 정렬
        return formats
            .filter { format ->
                // Drops mhtml and storyboard entries and every webm entry that is not audio-only.
                // Audio-only webm entries are kept.
                // "mhtml" (Storyboard) 및 WEBM 비디오 등 불필요한 포맷 제외
                format.extension !in listOf("mhtml", "storyboard") &&
                    !format.note.contains("storyboard", ignoreCase = true) &&
                    !format.resolution.contains("storyboard", ignoreCase = true) &&
                    // WEBM 포맷의 경우 오디오 전용 포맷만 허용
                    (format.extension != "webm" || format.isAudioOnly())
            }
            .groupBy {
                // 비디오는 해상도(높이), 오디오는 특수 키로 그룹화하여 최고 아이템만 선택
                if (it.isAudioOnly()) "audio" else it.height.toString()
            }
            .values.map { formatList ->
                // 그룹 내에서 가장 좋은 포맷 선택
                formatList.sortedWith(
                    compareByDescending<VideoFormat> { it.hasAudio }.thenByDescending { it.fps ?: 0 }
                ).first()
            }
            // The final list runs from tallest to shortest. Audio-only entries have height 0, so they
            // usually come last.
            .sortedWith(compareByDescending<VideoFormat> { it.height }.thenByDescending { it.fps ?: 0 })
    }
    

    private fun parseFormatFromJson(formatJson: String): VideoFormat? {
        return try {
            val formatIdMatch = """"format_id"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            // A format with no format_id is skipped completely.
            // An object with no format_id yields null and is dropped by the caller. The other
            // fields fall back to defaults instead.
            val formatId = formatIdMatch?.groupValues?.get(1) ?: return null

            val extMatch = """"ext"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val extension = extMatch?.groupValues?.get(1) ?: ""

            // Width and height default to 0 when absent or not a plain integer, for example a JSON
            // null.
            val widthMatch = """"width"\s*:\s*(\d+)""".toRegex().find(formatJson)
            val width = widthMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val heightMatch = """"height"\s*:\s*(\d+)""".toRegex().find(formatJson)
            val height = heightMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val filesizeMatch = """"filesize"\s*:\s*(\d+)""".toRegex().find(formatJson)
            // "filesize" must be followed by a closing quote, so this pattern never matches
            // filesize_approx. When there is no integer filesize, the approximate size is
            // truncated, so 1234.7 becomes 1234.
            val filesize = filesizeMatch?.groupValues?.get(1)?.toLongOrNull()
                ?: """"filesize_approx"\s*:\s*(\d+\.?\d*)""".toRegex().find(formatJson)
                    ?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()

            val vcodecMatch = """"vcodec"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val vcodec = vcodecMatch?.groupValues?.get(1)

            val acodecMatch = """"acodec"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val acodec = acodecMatch?.groupValues?.get(1)

            val fpsMatch = """"fps"\s*:\s*(\d+\.?\d*)""".toRegex().find(formatJson)
            // A fractional frame rate is truncated, so 29.97 becomes 29.
            val fps = fpsMatch?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()

            // A codec counts as present when the field exists and is not "none".
            val isVideo = vcodec != null && vcodec != "none"
            val isAudio = acodec != null && acodec != "none"

            val sizeStr = filesize?.let { formatFileSize(it) }

            // For example, 1920 by 1080 gives "1920x1080". An audio-only format gives "audio", and
            // anything else gives an empty string.
            val resolution = when {
                width > 0 && height > 0 -> "${width}x${height}"
                isAudio && !isVideo -> "audio"
                else -> ""
            }

            VideoFormat(
                formatId,
                extension,
                resolution,
                sizeStr,
                "",
                isVideo,
                isAudio,
                height,
                fps,
                vcodec,
                acodec
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses binary units with one decimal place: 1536 gives 1.5KiB and 500 gives "500 B".
     * String.format uses the default locale, so the decimal separator can differ.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            // Uses binary units with one decimal place, so 1572864 bytes becomes "1.5MiB". Values
            // under 1024 are shown as whole bytes.
            bytes >= 1024 * 1024 * 1024 -> "%.1fGiB".format(bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> "%.1fMiB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.1fKiB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    private fun decodeHtmlEntities(input: String): String {
        var result = input
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")

        // Decimal character references such as &#65; become "A". A reference that cannot be parsed
        // is left as it is.
        result =
            """&#(\d+);""".toRegex().replace(result) { match ->
                match.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: match.value
            }
        // Hexadecimal references are read in base 16, so &#x41; also becomes "A".
        result =
            """&#x([0-9a-fA-F]+);""".toRegex()
                .replace(result) { match ->
                    match.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: match.value
                }

        return result
    }

    private fun decodeUnicodeEscapes(input: String): String {
        val pattern = """\\u([0-9a-fA-F]{4})""".toRegex()
        var result = pattern.replace(input) { it.groupValues[1].toInt(16).toChar().toString() }

        result = result
            .replace("\\\"", "\"")
            .replace("\\/", "/")
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")

        return result
    }

    /*
     * Turns a text listing of formats, as printed by yt-dlp, into a deduplicated and sorted list of
     * VideoFormat entries. parseFormats looks for the table header and parses each row after it with
     * parseFormatLine; if there is no header, it tries every line with parseSimpleFormatLine. Rows are
     * then filtered, grouped by height and extension, cut down to the largest entry per group, and
     * ordered tallest first. An empty result becomes an error with NO_FORMATS.
     */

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
            // With no header, every line is tried, and any line that starts with three
            // whitespace-separated tokens is kept.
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
                // Blank lines and the box-drawing rule under the header are skipped. Any other row
                // that fails to parse just yields null.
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
        // Fallback rows all have height 0, so they collapse to one entry per extension.
        val groupedFormats = filteredFormats.groupBy { format ->
            if (format.isAudioOnly()) {
                "audio_${format.extension}"
            } else {
                "${format.height}_${format.extension}"
            }
        }

        // The number is scaled by its unit's K/M/G/T letter, so "900KiB" sorts below "1.2MiB";
        // a missing size or one with no parsable digits counts as 0.0.
        fun VideoFormat.getSize(): Double = sizeKey(fileSize)

        // groupBy never produces an empty group, so maxByOrNull always finds a format here.
        val uniqueFormats = groupedFormats.map { (_, group) ->
            // 그룹 내에서 용량이 가장 큰 것 선택
            group.maxByOrNull { it.getSize() } ?: group.first()
        }

        // 3. 정렬
        val sortedFormats = uniqueFormats.sortedWith(
            compareByDescending<VideoFormat> { !it.isAudioOnly() } // 동영상 우선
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
        // A row such as "137 mp4 1920x1080 │ 100.5MiB │ avc1" splits into cells. The first cell
        // holds the ID, extension and resolution, and the second holds the size.
        val parts = line.split("│").map { it.trim() }
        if (parts.isEmpty()) return null
        
        // 첫 번째 파트: ID EXT RESOLUTION FPS CH
        val header = parts[0].trim()
        val tokens = header.split(Regex("\\s+"))
        
        // A row needs at least an ID and an extension, and an ID made only of dashes is a
        // separator line, not a format.
        if (tokens.size < 2) return null
        
        val formatId = tokens[0]
        // IDs made only of dashes belong to separator lines.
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

    /*
     * Runs one media download as a flow of DownloadState on the IO dispatcher, trying yt-dlp under
     * stronger settings until one succeeds. It first checks that yt-dlp exists and that the output
     * directory has at least 2 GB free. It then tries up to three fixed combinations of impersonation
     * and browser cookies, plus another browser on Windows. A final curl attempt runs only for
     * SSL-type errors on non-live media. Every attempt gets this flow's collector, so attempts emit
     * progress themselves, while this method emits Preparing between attempts and the terminal errors.
     */

    /**
     * The flow is cold, so each new collection runs the whole sequence again, including the yt-dlp
     * lookup and the disk check.
     */
    override fun download(options: DownloadOptions): Flow<DownloadState> = flow {
        emit(DownloadState.Preparing)

        val ytDlpPath = findYtDlpPath()
        if (ytDlpPath == null) {
            emit(DownloadState.Error(
                "yt-dlp를 찾을 수 없습니다. yt-dlp를 설치해주세요.",
                code = DownloadErrorCode.YTDLP_NOT_FOUND
            ))
            return@flow
        }

        // 시작 진입에서 디스크 풀 게이트 (2GB 미만이면 즉시 중단)
        val freeAtStart = runCatching { File(options.outputDir).usableSpace }.getOrElse { Long.MAX_VALUE }
        // The threshold is 2L·1024³ = 2147483648 bytes; with 1.5 GB free the log reads 1536MB and
        // the download is refused. If reading usableSpace throws, Long.MAX_VALUE lets the download
        // proceed.
        if (freeAtStart < MIN_FREE_SPACE_BYTES) {
            DebugLog.log("yt-dlp", "refusing to start: free=${freeAtStart / 1024 / 1024}MB < 2048MB")
            emit(DownloadState.Error(
                "저장 공간이 부족합니다",
                code = DownloadErrorCode.DISK_FULL
            ))
            return@flow
        }

        // 1차 시도: 쿠키X, impersonateX
        var lastResult: YtDlpDownloader.DownloadResult = executeDownloadWithRealtimeEmit(
            ytDlpPath, options, useImpersonate = false, useCookies = false, collector = this
        )

        // No terminal state is emitted here on success; anything the collector sees after
        // Preparing comes from the attempt itself.
        if (lastResult.success) {
            return@flow
        }

        // 사용자 stop 은 후속 분기(2/3차 시도) 진입 금지 — 재시작 가드
        if (lastResult.userStopped) {
            // A user stop ends the flow with an Error whose code defaults to CANCELED, so the stop
            // never triggers another attempt.
            emit(DownloadState.Error(
                lastResult.errorMessage ?: "취소됨",
                detail = lastResult.errorDetail,
                code = lastResult.errorCode ?: DownloadErrorCode.CANCELED
            ))
            return@flow
        }

        // 재시도가 무의미한 결과면 즉시 종료
        if (emitIfRetryFutile(lastResult, this)) return@flow

        captureError("download 1차 실패 (쿠키X, impersonateX): ${lastResult.errorMessage}", options.url)
        log("[DEBUG] download: 1차 시도 실패, --impersonate로 재시도 (쿠키 없이)")
        // Preparing is emitted again so collectors reset their progress display before the next
        // attempt starts reporting.
        emit(DownloadState.Preparing)

        // 2차 시도: 쿠키X, impersonateO
        lastResult = executeDownloadWithRealtimeEmit(
            ytDlpPath, options, useImpersonate = true, useCookies = false, collector = this
        )
        // The second attempt changes only impersonation; cookies stay off.
        if (lastResult.success) return@flow

        // 사용자 stop 은 후속 분기 진입 금지
        if (lastResult.userStopped) {
            emit(DownloadState.Error(
                lastResult.errorMessage ?: "취소됨",
                detail = lastResult.errorDetail,
                code = lastResult.errorCode ?: DownloadErrorCode.CANCELED
            ))
            return@flow
        }

        // When this returns true, it has already handled the result, and the flow ends without a
        // further emit here.
        if (emitIfRetryFutile(lastResult, this)) return@flow

        captureError("download 2차 실패 (쿠키X, impersonateO): ${lastResult.errorMessage}", options.url)
        log("[DEBUG] download: 2차 시도 실패, 쿠키로 재시도")
        emit(DownloadState.Preparing)

        // 3차 시도: 쿠키O, impersonateO
        lastResult = executeDownloadWithRealtimeEmit(
            ytDlpPath, options, useImpersonate = true, useCookies = true, collector = this
        )
        // The third attempt is the first to read browser cookies, from options.browser.
        if (lastResult.success) return@flow

        // 사용자 stop 은 후속 분기 진입 금지
        if (lastResult.userStopped) {
            emit(DownloadState.Error(
                lastResult.errorMessage ?: "취소됨",
                detail = lastResult.errorDetail,
                code = lastResult.errorCode ?: DownloadErrorCode.CANCELED
            ))
            return@flow
        }

        if (emitIfRetryFutile(lastResult, this)) return@flow

        // These values keep the third attempt's error, because the alternate-browser retry below
        // overwrites lastResult. The curl decision and the final Error are therefore based on the
        // third attempt, even when the alternate browser also fails.
        val lastError = lastResult.errorMessage.orEmpty()
        val lastErrorDetail = lastResult.errorDetail
        val lastErrorCode = lastResult.errorCode

        // 3차 쿠키 복사 실패 등 쿠키 오류 → 다른 브라우저로 재시도 (Windows 전용)
        val osName = System.getProperty("os.name").lowercase()
        val isWindows = osName.contains("windows")
        // The checks are case-sensitive substring matches; for example, a Windows error containing
        // "database is locked" qualifies, but "Cookie" with a capital letter does not.
        val shouldTryAltBrowser = isWindows && (lastError.contains("Could not copy") || lastError.contains("database is locked") || lastError.contains("브라우저가 실행") || lastError.contains("cookie"))

        if (shouldTryAltBrowser) {
            // Any browser value other than "chrome" switches to chrome.
            val altBrowser = if (options.browser == "chrome") "edge" else "chrome"
            log("[DEBUG] download: 3차 쿠키 잠금, $altBrowser 으로 재시도")
            emit(DownloadState.Preparing)

            val altOptions = options.copy(browser = altBrowser)
            lastResult = executeDownloadWithRealtimeEmit(
                ytDlpPath, altOptions, useImpersonate = true, useCookies = true, collector = this
            )
            // If the alternate browser fails without a user stop, the flow falls through to the
            // SSL check and still uses the third attempt's saved error.
            if (lastResult.success) return@flow
            if (lastResult.userStopped) {
                emit(DownloadState.Error(
                    lastResult.errorMessage ?: "취소됨",
                    detail = lastResult.errorDetail,
                    code = lastResult.errorCode ?: DownloadErrorCode.CANCELED
                ))
                return@flow
            }
        }

        // SSL/TLS 에러이고 라이브가 아닌 경우에만 curl fallback
        val sslIndicators = lastError.contains("SSL") || lastError.contains("TLS") ||
                lastError.contains("certificate")

        // A non-live download whose saved error contains "certificate", "SSL" or "TLS" goes on to
        // curl. Otherwise the flow ends with that error, using default text if the message is
        // blank and DOWNLOAD_FAILED if there is no code.
        if (options.isLive || !sslIndicators) {
            val errMsg = lastError.ifBlank { "다운로드 실패" }
            val errCode = lastErrorCode ?: DownloadErrorCode.DOWNLOAD_FAILED
            emit(DownloadState.Error(errMsg, detail = lastErrorDetail, code = errCode))
            return@flow
        }

        log("[DEBUG] download: SSL 에러 감지, curl fallback 시도")
        emit(DownloadState.Preparing)

        // A successful curl result emits nothing here; only a failure produces the final Error.
        val curlResult = downloadWithCurl(options, this)
        if (!curlResult.success) {
            emit(DownloadState.Error(
                curlResult.errorMessage ?: "다운로드 실패",
                detail = curlResult.errorDetail,
                code = curlResult.errorCode ?: DownloadErrorCode.DOWNLOAD_FAILED
            ))
        }
    }.flowOn(Dispatchers.IO)

    /*
     * Downloads a URL with a curl child process into a temporary directory created under the output
     * directory, and moves the file out only if it passes the checks. downloadWithCurl first validates
     * the target path with isInsideDirectory and then builds the command. It stores the process in
     * currentProcess and reads curl's merged output line by line to emit progress states. It then
     * judges the result from the exit code and the file size. Every return or throw removes the
     * temporary directory, and the finally block clears currentProcess.
     */

    /**
     * curl fallback: streams the video directly from the URL via HTTP GET.
     *
     * Runs curl as a child process into a hidden temp dir, streams its merged output into progress
     * states, then moves the file out or returns a classified failure; coroutine cancellation is
     * rethrown rather than returned as a result.
     */
    internal suspend fun downloadWithCurl(
        options: DownloadOptions,
        collector: FlowCollector<DownloadState>
    ): DownloadResult {
        val url = options.url
        val outputDir = options.outputDir
        val fileName = options.fileName ?: url.substringAfterLast("/")
            .substringBefore("?")
            .ifBlank { "video.mp4" }

        val downloadDir = createHiddenTempDir(outputDir)
        val outputFile = File(downloadDir, fileName)
        // Rejects names whose canonical path leaves downloadDir, such as "../x.mp4", before curl
        // runs. The empty temporary directory is removed first.
        if (!isInsideDirectory(outputFile, downloadDir)) {
            cleanupHiddenTempDir(downloadDir)
            val errorMsg = "curl 다운로드 실패 — 잘못된 파일 이름: $fileName"
            captureError(errorMsg, url)
            return DownloadResult(
                success = false,
                outputPath = null,
                errorMessage = errorMsg,
                errorDetail = null,
                errorCode = DownloadErrorCode.DOWNLOAD_FAILED
            )
        }

        // The --write-out summary line is printed after the transfer, and the error path later
        // finds it by its HTTP_CODE= marker.
        // curl -L (follow redirects) -v (verbose)
        // + write-out prints the final HTTP code, size, time and effective URL
        val command = mutableListOf(
            "curl",
            "-L",           // follow redirects
            "-v",           // verbose: TLS + HTTP headers for diagnosis
            "-o", outputFile.absolutePath,
            "--write-out", "HTTP_CODE=%{http_code} SIZE=%{size_download} TIME=%{time_total} RESOLVED=%{remote_ip}:%{remote_port} EFF_URL=%{url_effective}\n"
        )
        // Browser User-Agent instead of curl's default one
        command += listOf("-H", "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        // The Referer header is only added when the option is non-blank, so an empty value sends
        // no Referer at all.
        if (!options.referer.isNullOrBlank()) {
            command += listOf("-H", "Referer: ${options.referer}")
        }
        // The URL goes after all options.
        command += url

        DebugLog.log("curl", "command: ${command.joinToString(" ")}")
        log("[DEBUG] curl fallback: ${command.joinToString(" ")}")

        try {
            // Merging stderr means one reader drains curl's verbose log, progress meter and
            // summary together, so neither pipe is left unread.
            // Stderr is merged into stdout, so one reader sees curl's verbose trace, its progress
            // meter and the write-out line in a single ordered stream.
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            currentProcess = process
            // Killing the process here closes its output, so the read loop below ends quickly and
            // the failure path runs.
            if (cancelRequested) {
                process.destroyForcibly()
            }

            // Emits a 0% state before curl writes anything.
            // Emits 0 before any output arrives, so the collector sees downloading begin even if
            // curl prints no percentage.
            collector.emit(DownloadState.Downloading(0f, "", ""))

            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).let { reader ->
                val allLines = mutableListOf<String>()
                var line: String?

                // readLine also splits on a bare carriage return, so each redraw of curl's
                // progress meter arrives as its own line. The loop ends only when curl closes its
                // output.
                while (reader.readLine().also { line = it } != null) {
                    val l = line ?: continue
                    allLines.add(l)

                    // Takes the first number followed by "%" on a line. For example, "  45.2% ..."
                    // yields 45.2, and an unparsable match falls back to 0.
                    // curl progress lines contain a percentage
                    val progressMatch = Regex("""(\d+\.?\d*)%""").find(l)
                    if (progressMatch != null) {
                        // The number is passed on as a percentage, not a fraction: "45.3%" emits
                        // 45.3f.
                        val pct = progressMatch.groupValues[1].toFloatOrNull() ?: 0f
                        collector.emit(DownloadState.Downloading(pct, "", ""))
                    }
                }

                // Called only after the stream reaches end of input, so the exit code belongs to a
                // finished process.
                val exitCode = process.waitFor()

                val fileExists = outputFile.exists()
                val fileSize = if (fileExists) outputFile.length() else -1L
                // Log the full combined output for diagnosis
                DebugLog.logProcessOutput("curl", "exit=$exitCode fileExists=$fileExists fileSize=$fileSize — full output:", allLines)

                // Success needs exit 0, an existing file and more than 10,000 bytes. A 2,000-byte
                // body saved with exit 0 still counts as a failure.
                if (exitCode == 0 && fileExists && fileSize > 10_000L) {
                    // If moveToFinalDestination returns null, Completed reports outputDir while
                    // the result's filePath stays null.
                    val finalPath = moveToFinalDestination(outputFile.absolutePath, downloadDir, outputDir)
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Completed(finalPath ?: outputDir))
                    return DownloadResult(success = true, outputPath = finalPath, errorMessage = null)
                } else {
                    // Removes any partial or too-small file before the directory is cleaned up.
                    outputFile.delete()
                    cleanupHiddenTempDir(downloadDir)

                    // Extract meaningful error from curl output:
                    // prefer curl error messages (containing "curl: (N)"), then TLS handshake lines,
                    // then HTTP status code line from --write-out
                    val curlErrorLine = allLines
                        .lastOrNull { Regex("""curl:\s*\(\d+\)""").containsMatchIn(it) }
                        ?: allLines.lastOrNull { it.startsWith("* ") && (it.contains("SSL") || it.contains("error") || it.contains("refused") || it.contains("reset")) }
                    val httpStatusLine = allLines.firstOrNull { it.contains("HTTP_CODE=") }
                    // Prefers the curl error line, then the summary line, joined with " | " and
                    // cut to 300 characters. If neither exists, the message carries only the exit
                    // code.
                    val errorSnippet = listOfNotNull(curlErrorLine, httpStatusLine).joinToString(" | ").take(300)
                    val errorMsg = if (errorSnippet.isNotBlank())
                        "curl 다운로드 실패 (exit: $exitCode) — $errorSnippet"
                    else
                        "curl 다운로드 실패 (exit: $exitCode)"
                    captureError(errorMsg, url)
                    // errorDetail becomes null when curl printed nothing, and the error code is
                    // derived from the full output text.
                    // The failure code is classified from the whole output, not just the snippet.
                    return DownloadResult(success = false, outputPath = null, errorMessage = errorMsg, errorDetail = allLines.joinToString("\n").ifBlank { null }, errorCode = classifyDownloadFailure(allLines.joinToString("\n")))
                }
            }
        } catch (e: CancellationException) {
            // Cleans up, then rethrows so that coroutine cancellation propagates instead of
            // becoming a failed result.
            cleanupHiddenTempDir(downloadDir)
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a failure to start curl, becomes a failed result that
            // carries the stack trace.
            captureError("curl download exception", url, e)
            DebugLog.log("curl", "exception: ${e.javaClass.simpleName}: ${e.message}")
            cleanupHiddenTempDir(downloadDir)
            return DownloadResult(
                success = false,
                outputPath = null,
                errorMessage = "curl 실행 실패: ${e.message}",
                errorDetail = e.stackTraceToString(),
                errorCode = DownloadErrorCode.DOWNLOAD_FAILED
            )
        } finally {
            // Runs on every exit path.
            // Cleared on every exit path, so a stored process always belongs to a download still
            // in progress.
            currentProcess = null
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "/t/ab" is not inside "/t/a", and the directory itself is excluded.
     */
    private fun isInsideDirectory(file: File, baseDir: File): Boolean {
        val basePath = baseDir.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        return filePath != basePath && filePath.startsWith(basePath)
    }

    /*
     * Runs one media download or live recording as an external yt-dlp process, or a Streamlink command
     * when a live plan is available, and turns its output lines into DownloadState events as they
     * arrive. The method builds the command, starts the process in a hidden temp folder under the
     * output folder, and reads its merged output to track the destination file, error lines and live
     * stalls. After the process exits it moves or places the result, or classifies the failure, and
     * returns a DownloadResult. Volatile fields hold the state of the running process so that other
     * threads can stop or cancel it, and the finally block resets that state after every attempt.
     */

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
        // Returns before any folder or process is created, with userStopped set so the caller
        // treats it as a stop and not as a failure.
        if (cancelRequested) return DownloadResult(false, null, "취소됨", userStopped = true, errorCode = DownloadErrorCode.CANCELED)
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
            val cookieBrowser = if (isWindowsBrowser) {
                options.browser ?: "edge"
            } else {
                options.browser ?: detectMacOSBrowser()
            }
            command.add(cookieBrowser)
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
                                outputPath = null,
                                errorMessage = "취소됨",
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
                        if (isStreamlinkNotableLine(outputLine) && notableLoggedCount < LIVE_NOTABLE_LOG_LIMIT) {
                            DebugLog.log("streamlink", "$streamlinkPartName: ${DebugLog.brief(outputLine.trim(), 300)}")
                            notableLoggedCount++
                        }
                        val checkNow = System.currentTimeMillis()
                        // The monitor is checked at most once every ten seconds, measured against
                        // the time of the last check.
                        if (checkNow - lastLiveCheckAt >= LIVE_MONITOR_INTERVAL_MS) {
                            lastLiveCheckAt = checkNow
                            val liveStalled = liveMonitor.check()
                            // Progress is logged every thirty seconds. The rate is the growth in
                            // bytes divided by the elapsed seconds: 30 MiB written in 30 s gives
                            // 31457280 / 1024 / 30 = 1024.0 KiB/s.
                            if (checkNow - lastLiveProgressAt >= LIVE_PROGRESS_LOG_INTERVAL_MS) {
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
                                    val stalledSec = liveMonitor.audioOnlyStreak * LIVE_MONITOR_INTERVAL_MS / 1_000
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
                        outputPath = null,
                        errorMessage = "라이브 수신 실패",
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
                        sourceFilePath = destinationFile,
                        downloadDir = downloadDir,
                        outputDir = options.outputDir,
                    )
                }
                cleanupHiddenTempDir(downloadDir)
                // If no file was found the Completed state points at the output folder, while the
                // returned outputPath stays null.
                val finalPath = foundFile ?: options.outputDir
                collector.emit(DownloadState.Completed(finalPath, recordingQuality?.ratio))
                return DownloadResult(success = true, outputPath = foundFile)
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
                    return DownloadResult(success = true, outputPath = saved, userStopped = true)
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
                            outputPath = null,
                            errorMessage = underlyingError,
                            errorDetail = fullOutput,
                            userStopped = true,
                            errorCode = DownloadErrorCode.DOWNLOAD_FAILED,
                        )
                    }
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Error("취소됨", code = DownloadErrorCode.CANCELED))
                    return DownloadResult(
                        success = false,
                        outputPath = null,
                        errorMessage = "취소됨",
                        userStopped = true,
                        errorCode = DownloadErrorCode.CANCELED,
                    )
                }
                // When non-empty files exist but none could be placed, the attempt reports
                // RECORDING_FILE_MISSING, and the temp folder is not cleaned on this path.
                return DownloadResult(
                    success = false,
                    outputPath = null,
                    errorMessage = "녹화 파일을 찾을 수 없습니다",
                    userStopped = true,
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
                    return DownloadResult(success = true, outputPath = recoveredPath)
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
                    outputPath = null,
                    errorMessage = message,
                    errorDetail = errorDetails,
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
                    outputPath = null,
                    errorMessage = message,
                    errorDetail = errorDetails,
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
                outputPath = null,
                errorMessage = "오류: ${e.message}",
                errorDetail = e.stackTraceToString(),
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

    /*
     * Runs the file side of yt-dlp jobs: it creates a per-job temp directory under the output
     * directory's .svd-tmp folder, then places the finished file and removes that directory. A file is
     * placed either by appending it onto an existing recording or by moving it into the output
     * directory, with an optional remux to mp4 when the volume has room. Placement finds its source
     * through findDownloadedSource, so every path works even when yt-dlp reported no file path. All
     * instances share the companion's set of active temp dirs; each instance keeps the last placed
     * live path and the registered live pid in volatile fields.
     *
     * Decides where a downloaded file ends up. Each download works in its own randomly named subfolder
     * under a hidden ".svd-tmp" base inside the output folder. The finished file is then moved out,
     * remuxed to MP4, or appended onto an earlier recording. createHiddenTempDir prunes stale
     * subfolders and adds the new one to a shared set, and cleanupHiddenTempDir removes it again, so
     * each download needs both calls. findDownloadedSource locates the output for both the move and
     * the append paths, and placeLiveRecording chooses between those two paths.
     */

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
        // A result with no error code is never treated as futile.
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

    /** Discard a live recording that came out too short, removing its temp dir. */
    private fun discardTooShortRecording(downloadDir: File, exitCode: Int): DownloadResult {
        DebugLog.log(TAG, "live recording too short (exit=$exitCode): discarded")
        // The whole temp download folder is deleted, so nothing from the short recording reaches
        // the output folder.
        cleanupHiddenTempDir(downloadDir)
        return DownloadResult(
            false,
            null,
            "\ub179\ud654\ubd84\uc774 \ub108\ubb34 \uc9e7\uc544 \uc800\uc7a5\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4",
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
        // Picks the newest matching media file by modification time, so a.ts at 100 loses to b.mp4
        // at 200; the result is null when nothing matches or the directory can't be listed.
        return downloadDir.listFiles()
            ?.filter {
                it.isFile &&
                    it.extension in setOf("mp4", "mp3", "webm", "mkv", "ts")
            }
            ?.maxByOrNull { it.lastModified() }
    }

    /** Per-job temp directory under [outputDir]/.svd-tmp, so it stays on
     *  the same filesystem as the output. */
    private fun createHiddenTempDir(outputDir: String): File {
        val base = File(outputDir, HIDDEN_TEMP_DIR_NAME)
        // Remove stale temp dirs left behind by earlier jobs.
        try {
            val now = System.currentTimeMillis()
            // Each existing subfolder is judged by its newest file's modification time, or the
            // folder's own time when it holds no files. shouldDeleteStaleTempDir is also told
            // whether the folder contains a recoverable live recording. Errors while pruning are
            // ignored, so a new folder is still created.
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
        // The name is the first eight hex characters of a random UUID, such as "3f2a9c1b".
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
            // The path is removed from the shared set before deletion. Every error here is
            // swallowed, so cleanup never throws to the caller.
            activeTempDirs.remove(downloadDir.canonicalPath)
            downloadDir.deleteRecursively()
            // Drop the shared hidden base once no temp dirs are left in it.
            downloadDir.parentFile?.let { base ->
                // A null listing counts as empty, and delete only succeeds on an empty directory,
                // so other jobs' dirs keep the root alive.
                if (base.name == HIDDEN_TEMP_DIR_NAME && base.listFiles().isNullOrEmpty()) {
                    base.delete()
                }
            }
        } catch (e: Exception) {
        }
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
                destinationFile, downloadDir, options.outputDir, uniquifyIfExists = true,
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
            // If the target has vanished, the part is moved out as a new, uniquely named file without
            // remux. SessionPartIndex.clear runs for both the missing target and the new file.
            DebugLog.log("yt-dlp", "append target missing, starting new file: ${target.name}")
            // The missing target's index is cleared, and so is the index of the placed path, which
            // can differ after uniquifying.
            SessionPartIndex.clear(target)
            val finalPath = moveToFinalDestination(
                sourceFilePath, downloadDir, outputDir, uniquifyIfExists = true
            )
            if (finalPath != null) {
                SessionPartIndex.clear(File(finalPath))
            }
            return finalPath
        }
        return try {
            // The size is read before the source is deleted, for the log line.
            // The size is read before the copy because the source is deleted afterwards. In the
            // log, 157,286,400 bytes divided by 1024 twice prints "150MB".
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
            // If the append fails, this part is moved out as a separate unremuxed file rather than
            // being lost.
            moveToFinalDestination(sourceFilePath, downloadDir, outputDir, uniquifyIfExists = true)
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
        // A source already inside the output dir is returned where it is, with no move or remux.
        if (src.parentFile?.absolutePath == destDir.absolutePath) {
            cleanupRelatedTempFiles(src)
            return src.absolutePath
        }

        // Uniquifying picks a free name. Otherwise an existing file with the same name is deleted
        // first so renameTo can take its place.
        val naiveDestFile = if (uniquifyIfExists) {
            // The name is changed until no file in the destination dir has it.
            val uniqueName = uniquifyFileName(src.name) { name ->
                File(destDir, name).exists()
            }
            File(destDir, uniqueName)
        } else {
            File(destDir, src.name).also {
                if (it.exists()) it.delete()
            }
        }
        // Remux only when the destination volume has room for it.
        // Remuxing writes a second copy, so require the source size plus headroom.
        val remuxSpaceOk = runCatching { hasSpaceForRemux(naiveDestFile.parentFile?.usableSpace ?: 0L, src.length()) }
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
                // On success the source and its related temp files go, and the mp4 path is the result.
                src.delete()
                cleanupRelatedTempFiles(src)
                return destFile.absolutePath
            }
            // Remux failed — the source is moved as is below.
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

    /*
     * Runs ffmpeg stream-copy remuxes of downloaded media, deletes intermediate files and stops
     * running downloads. runRemux builds the ffmpeg command, reading the whole file or a concat list
     * of byte-range parts. With stopOnExit it registers the process in activeRemuxes so a shutdown can
     * kill it. It counts the output on a separate thread and maps the result to a RemuxOutcome. cancel
     * records the request in volatile flags, then either sends a graceful stop with a 5-second
     * forced-kill timer for live downloads or kills the process tree at once. awaitLiveFinalize blocks
     * on liveFinalizeLatch when one is set, and restorePartFiles renames leftover .part files to their
     * final names.
     *
     * Drives a yt-dlp child process for one download and stops it on request. `cancel` stops live
     * recordings gracefully with SIGINT and schedules a forced kill of the process tree, while other
     * downloads are killed at once. Helpers remux results with an ffmpeg stream copy, optionally
     * joining byte-range parts through a concat list, and delete or rename leftover `.part` files.
     * `parseLine` maps yt-dlp console lines to `DownloadState` values. The volatile fields carry state
     * between the thread that cancels and the thread that downloads.
     */

    /**
     * Outcome of a remux attempt.
     *
     *  - [PART_FAILURE] — the segment concat list was used and ffmpeg failed
     *    (not because of a full disk or an app shutdown).
     *  - [FAILED] — any other failure (no ffmpeg, timeout, disk full,
     *    shutdown, single-file remux failure).
     *
     * PART_FAILURE lets remuxTsToMp4 retry as a whole-file remux, while FAILED ends the remux at
     * once.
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
        // With no ffmpeg path the method fails before writing any list file or touching dest.
        val ffmpeg = findFfmpegPath() ?: return RemuxOutcome.FAILED
        // The list is a hidden file next to dest: dest movie.mp4 gives .movie.mp4.svd-concat.txt,
        // which the finally block deletes.
        // The list file is dot-prefixed and named after dest, so remuxes into different
        // files use different lists; finally deletes it.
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
            // "-y" overwrites an existing dest, "-c copy" avoids re-encoding, make_zero shifts
            // timestamps to start at zero, and +faststart puts the index at the front of the file.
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
            // Draining runs on its own thread so a full pipe buffer cannot stall ffmpeg while
            // waitFor blocks.
            val reader = CompletableFuture.runAsync {
                runCatching {
                    process!!.inputStream.bufferedReader().forEachLine { counter.add(it) }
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
                deleteWithRetry(dest, 5, 1000L)
                DebugLog.log("yt-dlp", "remux timed out after ${timeoutSec}s: ${source.name} (${source.length() / 1024 / 1024}MB)")
                if (dest.exists()) DebugLog.log("yt-dlp", "remux leftover could not be deleted: ${dest.name}")
                return RemuxOutcome.FAILED
            }
            // Give the reader a moment to drain the buffered output.
            // Gives the reader up to five seconds to consume the remaining output before the
            // summary is taken; a timeout is ignored.
            runCatching { reader.get(5, TimeUnit.SECONDS) }
            val summary = counter.summary()
            // Demuxer errors count only in concat mode, while a whole-file remux is judged on exit
            // code and output size alone.
            // A part-list concat only counts as OK when ffmpeg reported no demux errors:
            // on the parts path a demux error means frames went missing, so the output is rejected.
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
                // Running out of disk space is reported as a plain failure, without a part-list retry.
                summary.noSpace > 0 -> RemuxOutcome.FAILED
                listFile == null -> RemuxOutcome.FAILED
                // For example, a parts run with demux errors and noSpace 0 returns PART_FAILURE.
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
            // Exceptions, including a failure while writing the list, are classified the same way
            // as a failed exit.
            if (listFile != null && !stoppedByExit() && e !is InterruptedException) RemuxOutcome.PART_FAILURE else RemuxOutcome.FAILED
        } finally {
            // Runs on every path, including the early timeout return, so activeRemuxes never keeps
            // a finished process.
            process?.let { activeRemuxes.remove(it) }
            if (listFile != null) runCatching { listFile.delete() }
        }
    }

    /**
     * Removes leftover yt-dlp temporary files next to [sourceFile] whose names start with its
     * base name: `.part` and `.ytdl` files and `.part-Frag` fragments.
     */
    private fun cleanupRelatedTempFiles(sourceFile: File) {
        // A file with no parent directory is left alone.
        // A file without a parent directory has nothing next to it to scan.
        val dir = sourceFile.parentFile ?: return
        val baseName = sourceFile.nameWithoutExtension
        // For video.mp4 the base is video, so video.mp4.part and video.f137.mp4.part-Frag3 both
        // match; a null listing deletes nothing.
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
            // Live download: graceful stop, then a forced kill as fallback
            // Explicit stop of a live download by the user.
            userStoppedLive = true
            // The graceful signal goes first, and the timer only acts if the process outlives it.
            sendGracefulStop(proc)
            scheduleForcedKillFallback(proc)
        } else {
            // Non-live: immediate kill of process tree
            destroyForciblyWithDescendants(proc)
        }
    }

    /** Sends a SIGINT to the process (or destroy() on Windows or if sending fails). */
    private fun sendGracefulStop(proc: Process) {
        // The platform is detected from the os.name property.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        if (!isWindows) {
            try {
                // SIGINT lets yt-dlp handle the interrupt and finish the file; waitFor waits only
                // for the kill command, not for the target.
                Runtime.getRuntime().exec(arrayOf("kill", "-INT", proc.pid().toString())).waitFor()
                return
            } catch (_: Exception) { /* fall through to destroy() */ }
        }
        // Windows or SIGINT failed: destroy + kill descendants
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
        // Any failure to list descendants yields an empty list, so callers simply kill fewer
        // processes.
        try { proc.descendants().collect(java.util.stream.Collectors.toList()) }
        catch (_: Exception) { emptyList() }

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

    /**
     * Waits at most timeoutMs and does not report whether the latch reached zero.
     */
    fun awaitLiveFinalize(timeoutMs: Long = LIVE_FINALIZE_TIMEOUT_MS) {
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

    /**
     * For example, "video.mp4.part" becomes "video.mp4" only when "video.mp4" does not exist yet.
     */
    private fun restorePartFiles(downloadDir: File) {
        // Rename every `.part` file in the folder to the same path without the `.part`
        // suffix, unless a file with that name already exists.
        try {
            // listFiles returns null for a missing or unreadable directory, and then nothing is
            // renamed.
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

    /*
     * Turns yt-dlp console output into DownloadState values and finds the yt-dlp executable, its
     * companion deno runtime and ffmpeg on the local machine. parseLine sends each output line either
     * to live-stream matching or to percentage parsing, depending on its isLive flag. findYtDlpPath
     * tries locations in a fixed order: a bundled binary located by getResourceYtDlpPath, then the
     * PATH scan, then per-OS install folders. findDenoPath builds on that result to find deno, and
     * getJsRuntimeArgs turns it into command-line arguments. getDebugInfo reports the same system
     * properties and folders that the lookup reads.
     *
     * Finds the yt-dlp executable and the Deno runtime on disk and turns single lines of yt-dlp
     * console output into Downloading states. yt-dlp is resolved in a fixed order: a bundled copy
     * found by probing resource directories and passed to YtDlpBinary.resolve, then the PATH, then a
     * few usual install locations. Deno is looked for next to yt-dlp and then on the PATH, and
     * getJsRuntimeArgs turns the result into command-line flags. Nothing is cached, so every call
     * probes the filesystem again.
     */

    /**
     * Parses a yt-dlp output line and returns the appropriate DownloadState.
     * Returns null if the line doesn't contain relevant information.
     */
    private fun parseLine(
        line: String,
        detectedFileName: String? = null,
        isLive: Boolean = false
    ): DownloadState? {
        // Branch order matters: the live branch comes first, so while isLive is true every
        // "[download]" line is handled there and never reaches percentage parsing, even if it
        // contains "%".
        return when {
            // LIVE mode - look for [download] lines
            isLive && line.contains("[download]") -> {
                // First try: format with speed
                // "[download] Downloading: 268.43KiB at 710.97KiB/s (00:00:00)"
                val liveProgress = parseLiveProgress(line)
                // Live streams have no known total, so progress stays 0 and the true flag marks
                // the state as live; only the speed-bearing form carries elapsed seconds.
                if (liveProgress != null) {
                    // A missing speed becomes an empty string, and the parsed elapsed seconds are
                    // passed along.
                    val speed = liveProgress.speed ?: ""
                    DownloadState.Downloading(0f, speed, "", detectedFileName, true, liveProgress.elapsedSeconds)
                }
                // Second try: format without speed
                // "[download] Downloading: 4.59MiB (00:00:00)"
                else if (isLiveProgressLine(line)) {
                    // A line recognized as live progress but not parsed gives null elapsed time.
                    DownloadState.Downloading(0f, "", "", detectedFileName, true, null)
                }
                // Third try: LIVE started (Destination lines)
                else if (line.contains("Destination:")) {
                    // Elapsed is set to 0 rather than null, so a Destination line marks the start
                    // of live recording.
                    DownloadState.Downloading(0f, "", "", detectedFileName, true, 0)
                } else {
                    null
                }
            }
            // Standard mode - parse percentage
            line.contains("[download]") && line.contains("%") -> {
                // Any "[download]" line containing "%" ends here, so it gives either a progress
                // state or null.
                parseDownloadProgress(line, detectedFileName)
            }
            line.contains("[Merger]") || line.contains("[ffmpeg]") -> {
                // Merge or ffmpeg post-processing has no parsed percentage, so the conversion is
                // always reported at 0.
                DownloadState.Converting(0f)
            }
            line.contains("Destination:") -> {
                // The path after "Destination:" is extracted and then dropped by let, so in
                // standard mode this branch always yields null.
                line.substringAfter("Destination:").trim().let { null }
            }
            line.contains("has already been downloaded") -> {
                // For "[download] /x/a.mp4 has already been downloaded", the text before " has
                // already" is cut after its last "]" and trimmed, giving "/x/a.mp4".
                val path = line.substringBefore(" has already").substringAfterLast("]").trim()
                DownloadState.Completed(path)
            }
            line.contains("[download] 100%") -> {
                DownloadState.Downloading(100f, "", "", detectedFileName, false)
            }
            else -> null
        }
    }

    /**
     * A line only counts if it has a "[download] N%" part. For example, "[download]  45.3% of
     * 10.00MiB at 1.20MiB/s ETA 00:07" gives progress 45.3, which is the printed percentage and
     * not a fraction, speed "1.20MiB/s" and eta "00:07". Any other line gives null.
     */
    private fun parseDownloadProgress(line: String, detectedFileName: String? = null): DownloadState? {
        // For "[download]  45.3% of 10.00MiB at 1.20MiB/s ETA 00:07" the three regexes yield
        // progress 45.3, speed "1.20MiB/s" and eta "00:07".
        val progressRegex = """\[download\]\s+(\d+\.?\d*)%""".toRegex()
        // This needs a number followed by a unit ending in "/s", so text such as "at Unknown
        // speed" does not match and speed becomes "".
        val speedRegex = """at\s+([\d.]+\w+/s)""".toRegex()
        // Both mm:ss and h:mm:ss ETAs are accepted.
        val etaRegex = """ETA\s+(\d+:\d+(?::\d+)?)""".toRegex()

        val progressMatch = progressRegex.find(line)
        val speedMatch = speedRegex.find(line)
        val etaMatch = etaRegex.find(line)

        return when {
            progressMatch != null -> {
                // A percentage that fails float conversion drops the whole line instead of reporting a
                // partial state.
                val percent = progressMatch.groupValues[1].toFloatOrNull() ?: return null
                // A missing speed or ETA becomes an empty string, never null.
                val speed = speedMatch?.groupValues?.get(1) ?: ""
                val eta = etaMatch?.groupValues?.get(1) ?: ""
                DownloadState.Downloading(
                    progress = percent,
                    speed = speed,
                    eta = eta,
                    fileName = detectedFileName
                )
            }
            else -> null
        }
    }

    /**
     * Returns the path of the bundled yt-dlp binary if that file exists.
     */
    // Resolve the bundled yt-dlp executable, if any, without side effects.
    fun bundledYtDlpPath(): String? {
        // The existence check makes a resolved resource path that points to a missing file count
        // as not bundled.
        return getResourceYtDlpPath()?.takeIf { java.io.File(it).exists() }
    }

    // Shared yt-dlp resolution through YtDlpBinary, then the system PATH.
    // Fall back to the host's system installs when nothing else is available.
    private fun findYtDlpPath(): String? {
        // A non-null result from YtDlpBinary.resolve beats every source below.
        YtDlpBinary.resolve(bundledYtDlpPath())?.let { return it }

        findInSystemPath()?.let { return it }

        // These fixed locations are only checked for existence, not for the execute permission
        // that the PATH search also requires.
        val commonPaths = if (isWindows()) {
            // An unset environment variable turns into the text "null" at the start of that
            // candidate, so the candidate fails the exists check.
            listOf(
                System.getenv("LOCALAPPDATA") + "\\yt-dlp\\yt-dlp.exe",
                System.getenv("APPDATA") + "\\yt-dlp\\yt-dlp.exe",
                "C:\\yt-dlp\\yt-dlp.exe"
            )
        } else {
            listOf(
                "/usr/local/bin/yt-dlp",
                "/opt/homebrew/bin/yt-dlp",
                System.getProperty("user.home") + "/.local/bin/yt-dlp"
            )
        }

        // This is null when none of the locations exist.
        return commonPaths.firstOrNull { File(it).exists() }
    }

    /**
     * Each line is "label: value", and a property or variable that is not set prints as "null".
     * The last line runs the full yt-dlp resolution, so the report shows the path that would
     * really be used.
     */
    fun getDebugInfo(): String {
        val sb = StringBuilder()
        sb.appendLine("=== yt-dlp Path Debug Info ===")
        sb.appendLine("OS: ${System.getProperty("os.name")}")
        sb.appendLine("compose.application.resources.dir: ${System.getProperty("compose.application.resources.dir")}")
        sb.appendLine("jpackage.app-path: ${System.getProperty("jpackage.app-path")}")
        sb.appendLine("user.dir: ${System.getProperty("user.dir")}")
        sb.appendLine("ProgramFiles: ${System.getenv("ProgramFiles")}")

        try {
            // A null codeSource skips the JAR section, and a URI conversion failure is written
            // into the report instead of being thrown.
            val jarLocation = this::class.java.protectionDomain.codeSource?.location?.toURI()
            sb.appendLine("JAR location: $jarLocation")
            jarLocation?.let {
                val jarDir = File(it).parentFile
                sb.appendLine("JAR dir: ${jarDir.absolutePath}")
                // The same JAR-relative resources folder that getResourceYtDlpPath checks second
                // is listed here, so a failed lookup can be compared against the real folder
                // contents.
                val resourcesDir = File(jarDir, "resources")
                sb.appendLine("Resources dir exists: ${resourcesDir.exists()}")
                if (resourcesDir.exists()) {
                    // listFiles can return null, and that is printed as is.
                    sb.appendLine("Resources contents: ${resourcesDir.listFiles()?.map { it.name }}")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("JAR location error: ${e.message}")
        }

        // This runs the full lookup chain, so the report ends with the path the downloader
        // would actually use.
        sb.appendLine("Found yt-dlp path: ${findYtDlpPath()}")
        return sb.toString()
    }

    // Resolve the on-disk path of the bundled yt-dlp by probing the known
    // resource directories in turn.
    private fun getResourceYtDlpPath(): String? {
        val binaryName = if (isWindows()) "yt-dlp.exe" else "yt-dlp"
        // Each method below returns the first hit from findInDir; both names are derived from the
        // OS-name property on every call.
        val subDir = if (isWindows()) "windows" else if (isMacOS()) "macos" else "linux"

        // The probes run in this order: the Compose resources dir, then the directories around the
        // JAR, then the jpackage launcher, then the Windows working and Program Files dirs, and
        // last app.resources.dir. The first hit wins.
        // Method 1
        val desktopAppDir = System.getProperty("compose.application.resources.dir")
        if (desktopAppDir != null) {
            findInDir(File(desktopAppDir))?.let { return it }
        }

        // Method 2
        try {
            // URI conversion or security failures are swallowed, so the lookup falls through to
            // the jpackage method.
            val jarLocation = this::class.java.protectionDomain.codeSource?.location?.toURI()
            if (jarLocation != null) {
                // For example, a JAR at /opt/svd/lib/app.jar leads to checks of
                // /opt/svd/lib/resources, then /opt/svd/app/resources, then /opt/svd/resources.
                val jarDir = File(jarLocation).parentFile
                findInDir(File(jarDir, "resources"))?.let { return it }
                // Checks next to the JAR, then app/resources and resources one level up, covering
                // packaged layouts where the JAR is not beside the resources.
                jarDir.parentFile?.let { parentDir ->
                    findInDir(File(parentDir, "app/resources"))?.let { return it }
                    findInDir(File(parentDir, "resources"))?.let { return it }
                }
            }
        } catch (_: Exception) {
        // Ignore, try other methods
        }

        // Method 3
        // The property is treated as a file path, so its parent directory and that directory's
        // parent are probed.
        val appPath = System.getProperty("jpackage.app-path")
        if (appPath != null) {
            val parentDir = File(appPath).parentFile
            findInDir(File(parentDir, "app/resources"))?.let { return it }
            // The grandparent is also tried because the launcher may sit one folder deeper than
            // the app folder.
            parentDir?.parentFile?.let { grandParent ->
                findInDir(File(grandParent, "app/resources"))?.let { return it }
            }
        }

        // Method 4
        if (isWindows()) {
            // Windows-only fallbacks: the working directory first, then fixed SVD folders under
            // both Program Files roots.
            val userDir = System.getProperty("user.dir")
            if (userDir != null) {
                findInDir(File(userDir, "app/resources"))?.let { return it }
                findInDir(File(userDir, "resources"))?.let { return it }
            }
            System.getenv("ProgramFiles")?.let { programFiles ->
                findInDir(File("$programFiles\\SVD\\app\\resources"))?.let { return it }
            }
            System.getenv("ProgramFiles(x86)")?.let { programFilesX86 ->
                findInDir(File("$programFilesX86\\SVD\\app\\resources"))?.let { return it }
            }
        }

        // Method 5
        // Development environment: resources dir given by a system property.
        val devResourceDir = System.getProperty("app.resources.dir")
        if (devResourceDir != null) {
            findInDir(File(devResourceDir))?.let { return it }
        }

        return null
    }

    /** Looks for the bundled yt-dlp inside [dir] under the names [YtDlpBinary.resourceYtDlpCandidates] lists. */
    private fun findInDir(dir: File): String? =
        YtDlpBinary.resourceYtDlpCandidates(isWindows(), isMacOS())
            .map { File(dir, it) }
            // Only existence is checked here.
            .firstOrNull { it.exists() }
            ?.absolutePath

    /**
     * The check is a case-insensitive substring test on os.name.
     */
    private fun isMacOS(): Boolean = System.getProperty("os.name").lowercase().contains("mac")

    /**
     * Every non-Windows OS, Linux included, gets the macOS choice.
     */
    internal fun defaultCookieBrowser(): String =
        if (isWindows()) "edge" else detectMacOSBrowser()

    /**
     * Returns the browser whose cookies are used on macOS.
     */
    private fun detectMacOSBrowser(): String {
        return "safari"
    }

    // Search PATH for yt-dlp (cross-platform)
    private fun findInSystemPath(): String? {
        // Without PATH the scan returns null and findYtDlpPath moves on to its fixed install
        // folders.
        val pathEnv = System.getenv("PATH") ?: return null
        val separator = if (isWindows()) ";" else ":"
        val executable = if (isWindows()) "yt-dlp.exe" else "yt-dlp"

        for (dir in pathEnv.split(separator)) {
            val file = File(dir, executable)
            // A file that exists but is not executable is skipped, so the scan continues to later
            // PATH entries.
            if (file.exists() && file.canExecute()) {
                return file.absolutePath
            }
        }
        return null
    }

    /**
     * This uses the same substring test as isMacOS.
     */
    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("windows")

    // Locate the Deno JS runtime: first among the candidates next to yt-dlp,
    // then on the system PATH. Returns null when no deno is available.
    private fun findDenoPath(): String? {
        // This runs the whole yt-dlp resolution again, because the candidates next to it depend on
        // where yt-dlp was found.
        val ytDlpPath = findYtDlpPath()
        log("[DEBUG] findDenoPath: ytDlpPath = $ytDlpPath")

        // Check near yt-dlp
        val denoFile = YtDlpBinary.companionCandidates(
            DENO_NAME,
            bundledYtDlpPath(),
            ytDlpPath
        ).firstOrNull { it.exists() }

        if (denoFile != null) {
            log("[DEBUG] findDenoPath: looking for deno at ${denoFile.absolutePath}")
            log("[DEBUG] findDenoPath: denoFile.exists() = ${denoFile.exists()}")
            if (denoFile.exists()) {
                log("[DEBUG] findDenoPath: denoFile.canExecute() = ${denoFile.canExecute()}")
                if (!denoFile.canExecute()) {
                    // A bundled copy may lack the execute permission, so the flag is set before
                    // the path is handed back.
                    // A bundled deno lacking the execute bit is made executable before its path is
                    // returned; the setExecutable result is not checked.
                    denoFile.setExecutable(true)
                }
                return denoFile.absolutePath
            }
        }
        // Fallback: check system PATH
        log("[DEBUG] findDenoPath: checking system PATH")
        // The PATH fallback is the same as for yt-dlp, but it uses DENO_NAME as the file name.
        val pathEnv = System.getenv("PATH") ?: return null
        val pathSeparator = if (isWindows()) ";" else ":"
        // The PATH fallback accepts only files that are already executable, unlike the companion
        // path above.
        return pathEnv.split(pathSeparator)
            .map { File(it, DENO_NAME) }
            .firstOrNull { it.exists() && it.canExecute() }
            ?.absolutePath
    }

    // Build yt-dlp --js-runtimes args pointing at Deno (empty when none is
    // found).
    private fun getJsRuntimeArgs(): List<String> {
        val denoPath = findDenoPath()
        log("[DEBUG] getJsRuntimeArgs: denoPath = $denoPath")
        // With deno found, yt-dlp receives "--js-runtimes deno:<path>"; otherwise no extra
        // arguments are added.
        return if (denoPath != null) {
            // For example, "/app/resources/deno" gives ["--js-runtimes",
            // "deno:/app/resources/deno"]. Returning an empty list otherwise lets callers always
            // add the result to their arguments.
            val args = listOf("--js-runtimes", "deno:$denoPath")
            log("[DEBUG] getJsRuntimeArgs: returning $args")
            args
        } else {
            log("[DEBUG] getJsRuntimeArgs: deno not found, returning empty list")
            emptyList()
        }
    }

    /**
     * Exposes the private ffmpeg lookup to callers outside this class.
     */
    fun ffmpegPathOrNull(): String? {
        return findFfmpegPath()
    }

    /*
     * Decides whether a live stream is recorded by a bundled streamlink or left to the existing route,
     * and turns a finished session's TS recording into an MP4 in the same folder. planStreamlink needs
     * three things: a binary found in streamlinkSearchDirs, an ffmpeg from findFfmpegPath, and a
     * target URL from LiveMasterResolver, which is given the plugin names read from the bundle. If any
     * of them is missing, it returns null. finalizeRecordingToMp4 checks the file and free space,
     * reads seams from SessionPartIndex, and remuxes into a staged file. Only then does it delete the
     * TS, clear the index and rename the result to a free .mp4 name.
     *
     * Prepares and finishes live recordings alongside the yt-dlp download path. planStreamlink finds a
     * bundled streamlink binary and ffmpeg, asks LiveMasterResolver for a target, and builds the
     * command and output path. Every failure returns null so the caller falls back to yt-dlp.
     * finalizeRecordingToMp4 turns a finished TS session into an MP4, splitting at SessionPartIndex
     * seams only when decidePartsRemux approves them. Binary lookup is shared: both
     * streamlinkSearchDirs and findFfmpegPath start from the bundled yt-dlp location, and
     * findFfmpegPath falls back to the system PATH.
     */

    /**
     * 라이브를 streamlink 로 녹화할 준비를 한다.
     *
     * 번들 streamlink·ffmpeg 를 못 찾거나, 방송 중이 아니거나, 주소를 풀 수 없으면 null 을 돌려
     * 기존 yt-dlp 경로로 내려가게 한다.
     *
     * 라이브를 streamlink 가 받도록 계획한다. 바이너리·ffmpeg·대상 주소를 다 갖췄을 때만 plan 을
     * 돌려주고, 하나라도 못 갖추면 null — 호출부가 기존 경로로 떨어지게 한다. 마스터 m3u8 이냐
     * 페이지 url 이냐의 분기는 [LiveMasterResolver] 가 한다.
     */
    private fun planStreamlink(options: DownloadOptions, downloadDir: File): StreamlinkPlan? {
        val bin = StreamlinkRecorder.findBinary(streamlinkSearchDirs())
        // The search directories are computed a second time here only to list them in the log.
        if (bin == null) {
            // 어디를 찾아봤는지까지 로그에 남긴다
            DebugLog.log(
                "streamlink",
                "번들에서 못 찾음(찾아본 곳: ${streamlinkSearchDirs().joinToString { it.absolutePath }}) — 기존 경로"
            )
            return null
        }
        // ffmpeg is required because its path is passed into StreamlinkRecorder.args; without it
        // no plan is made.
        val ffmpeg = findFfmpegPath()
        if (ffmpeg == null) {
            DebugLog.log("streamlink", "번들 ffmpeg 없음 — streamlink 대신 기존 경로")
            return null
        }
        // The resolver receives the plugin names found next to the binary, or an empty set when
        // none are found.
        val resolution = LiveMasterResolver.resolve(
            options.url,
            streamlinkPluginNames(bin),
        )
        // Master and UsePageUrl both yield a URL handed to streamlink; the other two outcomes log
        // and abandon the plan.
        val target = when (resolution) {
            is LiveMasterResolver.Resolution.Master -> resolution.url
            is LiveMasterResolver.Resolution.UsePageUrl -> resolution.url
            is LiveMasterResolver.Resolution.NotLive -> {
                DebugLog.log("streamlink", "방송 중이 아님(${resolution.status}) — 기존 경로에 맡김")
                return null
            }
            LiveMasterResolver.Resolution.Unsupported -> {
                DebugLog.log("streamlink", "주소를 못 품(플러그인·해석기 둘 다 없음) — 기존 경로")
                return null
            }
        }
        // The output name is built from the URL, the requested file name and the current time in
        // milliseconds.
        // 출력 이름은 한 번만 정해 파일 경로와 로그에 함께 쓴다.
        val name = StreamlinkRecorder.outputFileName(options.url, options.fileName, System.currentTimeMillis())
        val out = File(downloadDir, name).absolutePath
        DebugLog.log("streamlink", "라이브를 streamlink 로 받는다: ${DebugLog.brief(target, 90)} → $name")
        // The binary path heads the command list; out is returned too so the caller knows where
        // the recording lands.
        return StreamlinkPlan(listOf(bin) + StreamlinkRecorder.args(target, out, ffmpeg), out)
    }

    /**
     * streamlink 를 찾아보는 디렉터리들: 리소스 디렉터리 속성들, 실행 jar 옆의 `resources` 와 한 단계
     * 위의 `app/resources`, 그리고 [bundledYtDlpPath] 의 디렉터리와 그 위. 존재하는 디렉터리만 중복
     * 없이 돌려준다.
     */
    /** streamlink 를 찾을 폴더들 — 리소스 폴더 속성, 실행 jar 주변, 번들 yt-dlp 주변 순. 실제 있는 폴더만, 중복 없이. */
    private fun streamlinkSearchDirs(): List<File> {
        // Insertion order is kept through the final distinctBy, so earlier sources keep their
        // position.
        val dirs = mutableListOf<File>()
        // distinctBy keeps the first occurrence, so the list keeps this order: properties,
        // jar-relative dirs, then yt-dlp-relative dirs.
        System.getProperty("compose.application.resources.dir")?.let { dirs += File(it) }
        System.getProperty("app.resources.dir")?.let { dirs += File(it) }
        // runCatching absorbs failures such as a code source that is not a file URI, which makes
        // File(URI) throw.
        runCatching {
            // A null codeSource skips the jar-relative entries. Exceptions from toURI or File are
            // swallowed by runCatching.
            val jar = File(javaClass.protectionDomain.codeSource?.location?.toURI() ?: return@runCatching)
            jar.parentFile?.let { dirs += File(it, "resources") }
            // Two levels up from the jar, under app/resources.
            jar.parentFile?.parentFile?.let { dirs += File(it, "app/resources") }
        }
        bundledYtDlpPath()?.let { yt ->
            File(yt).parentFile?.let { dirs += it }
            // 번들 yt-dlp 가 든 폴더의 상위 폴더
            File(yt).parentFile?.parentFile?.let { dirs += it }
        }
        // Paths that do not exist or are plain files are dropped here.
        // Missing directories are dropped, and for duplicate paths only the first occurrence
        // survives.
        return dirs.filter { it.isDirectory }.distinctBy { it.absolutePath }
    }

    /**
     * 번들된 streamlink 에 실제로 깔린 플러그인 이름들 — `_internal/streamlink/plugins` 또는
     * `pkgs/streamlink/plugins` 에서 읽는다. `__` 로 시작하는 파일(`__init__` 등)은 뺀다.
     * 못 읽으면 빈 집합.
     */
    private fun streamlinkPluginNames(binPath: String): Set<String> = runCatching {
        // binPath 의 부모 아래 `_internal/...`, 그 부모 아래 `pkgs/...` 중 먼저 있는 쪽을 쓴다.
        val bundleRoot = File(binPath).parentFile ?: return@runCatching emptySet()
        // The `_internal` layout is checked before `pkgs`, and the first existing directory wins.
        val plugins = listOf(
            File(bundleRoot, "_internal/streamlink/plugins"),
            File(bundleRoot.parentFile, "pkgs/streamlink/plugins"),
        ).firstOrNull { it.isDirectory } ?: return@runCatching emptySet()
        // For example, `abc.py` becomes `abc`, while `__init__.py` and subdirectories are skipped.
        // A null from listFiles gives an empty set.
        plugins.listFiles { f -> f.isFile && f.name.endsWith(".py") && !f.name.startsWith("__") }
            ?.map { it.name.removeSuffix(".py") }?.toSet() ?: emptySet()
    }.getOrDefault(emptySet())

    /**
     * 세션으로 끝난 라이브 녹화 TS 하나를 MP4 로 remux 해 같은 폴더에 둔다. 공간이 모자라거나
     * remux 가 실패하면 원본 TS 를 그대로 두고 null 을 돌려준다. 성공하면 최종 MP4 의 절대경로.
     *
     * 성공하면 TS 를 지우고, 같은 이름의 MP4가 이미 있으면 겹치지 않는 이름으로 바꿔 둔다.
     */
    fun finalizeRecordingToMp4(tsPath: String): String? {
        val ts = File(tsPath)
        // A missing or empty TS has nothing to remux. Its part index is still cleared.
        if (!ts.isFile || ts.length() == 0L) {
            SessionPartIndex.clear(ts)
            return null
        }
        val dir = ts.parentFile ?: return null
        // For `rec.ts`, the staged output is `rec.svd-final.mp4`. The `.mp4` name is taken only
        // after a successful remux.
        val staged = File(dir, ts.nameWithoutExtension + ".svd-final.mp4")
        // 복사본을 둘 공간이 모자라면 TS 를 그대로 두고 묶기를 건너뛴다. 공간을 못 재면 진행한다.
        if (!runCatching { hasSpaceForRemux(dir.usableSpace, ts.length()) }.getOrDefault(true)) {
            DebugLog.log("yt-dlp", "session finalize skipped (not enough space for a copy), keeping TS: ${ts.name} " +
                "free=${runCatching { dir.usableSpace / 1024 / 1024 }.getOrDefault(-1L)}MB " +
                "source=${ts.length() / 1024 / 1024}MB (needs source + ${MIN_FREE_BYTES / 1024 / 1024}MB)")
            SessionPartIndex.clear(ts)
            return null
        }
        // 세션 파트 경계(seam)를 읽는다.
        val partBoundaries = SessionPartIndex.boundaries(ts)
        // 파트 경계를 살려 묶을지 스캔으로 정한다 — 스캔이 실패하면 파트 없이 묶는다.
        val decideStarted = System.currentTimeMillis()
        // An exception from the scan becomes a no-parts decision, with the message kept as the
        // reason.
        // A scan error turns into a whole-file remux, and its message becomes the logged reason.
        val decision = runCatching { decidePartsRemux(ts, partBoundaries) }
            .getOrElse { PartsDecision(false, "scan failed: ${it.message}") }
        // The decision is logged only when the recording has seams.
        if (partBoundaries.isNotEmpty()) {
            DebugLog.log("yt-dlp", "session finalize ${ts.name}: seams=${partBoundaries.size} parts mode=${decision.useParts} (${decision.reason}) decided in ${(System.currentTimeMillis() - decideStarted) / 1000}s")
        }
        val useParts = decision.useParts
        // The lambda passes the seams only in parts mode; otherwise it passes an empty list. On
        // failure the TS is kept, and during shutdown the part index is also left in place.
        // 파트 방식을 쓰지 않기로 했으면 경계 없이 통째로 리먹스한다
        if (!remuxThenPlace(ts, staged) { input, output -> remuxTsToMp4(input, output, if (useParts) partBoundaries else emptyList(), stopOnExit = true) }) {
            DebugLog.log("yt-dlp", "session finalize failed, keeping recording as-is: ${ts.name}")
            if (!isShuttingDown()) SessionPartIndex.clear(ts)
            return null
        }
        // The source TS is deleted only after remuxThenPlace reports success.
        // The TS and its seam index are removed only after a successful remux.
        ts.delete()
        SessionPartIndex.clear(ts)
        val mp4 = File(dir, ts.nameWithoutExtension + ".mp4")
        // If `rec.mp4` already exists, uniquifyFileName picks another name, rejecting candidates
        // that already exist in the folder.
        val target = if (mp4.exists()) File(dir, uniquifyFileName(mp4.name) { File(dir, it).exists() }) else mp4
        // If the rename fails, the staged `.svd-final.mp4` stays, and its path is returned as the
        // result.
        val finalFile = if (staged.renameTo(target)) target else staged
        DebugLog.log("yt-dlp", "session finalized: ${finalFile.name}")
        return finalFile.absolutePath
    }

    private fun findFfmpegPath(): String? {
        // 다음 우선순위에 따라 ffmpeg을 찾는다:
        // 1. yt-dlp 옆의 후보들 (YtDlpBinary.companionCandidates)
        // 2. 시스템 PATH의 ffmpeg

        val ytDlpPath = findYtDlpPath()
        log("[DEBUG] findFfmpegPath: ytDlpPath = $ytDlpPath")
        // The first candidate that exists on disk is used, in the order companionCandidates gives.
        // Candidates come from the bundled and the located yt-dlp paths; the first existing file
        // wins.
        val ffmpegFile = YtDlpBinary.companionCandidates(FFMPEG_NAME, bundledYtDlpPath(), ytDlpPath)
            .firstOrNull { it.exists() }

        if (ffmpegFile != null) {
            log("[DEBUG] findFfmpegPath: looking for ffmpeg at ${ffmpegFile.absolutePath}")
            log("[DEBUG] findFfmpegPath: ffmpegFile.exists() = ${ffmpegFile.exists()}")
            if (ffmpegFile.exists()) {
                log("[DEBUG] findFfmpegPath: ffmpegFile.canExecute() = ${ffmpegFile.canExecute()}")
                // The result of setExecutable is not checked. The path is returned even if the
                // flag could not be set.
                if (!ffmpegFile.canExecute()) {
                    // The executable bit is set when missing, and the path is returned either
                    // way.
                    ffmpegFile.setExecutable(true)
                }
                return ffmpegFile.absolutePath
            }
        }

        // 2. 시스템 PATH의 ffmpeg 확인
        log("[DEBUG] findFfmpegPath: checking system PATH")
        val pathStr = System.getenv("PATH") ?: return null
        // PATH entries are split with the platform separator: `;` on Windows, `:` elsewhere.
        val pathSeparator = if (isWindows()) ";" else ":"
        // Returns the first PATH directory whose FFMPEG_NAME exists and is executable, or null if
        // none qualifies.
        val systemFfmpeg = pathStr.split(pathSeparator).firstNotNullOfOrNull { dir ->
            val f = File(dir, FFMPEG_NAME)
            if (f.exists() && f.canExecute()) f.absolutePath else null
        }
        return systemFfmpeg
    }

    /**
     * Returns the arguments that let yt-dlp locate the ffmpeg binary,
     * or an empty list when ffmpeg isn't found.
     */
    private fun getFfmpegArgs(): List<String> {
        val ffmpegPath = findFfmpegPath()
        log("[DEBUG] getFfmpegArgs: ffmpegPath = $ffmpegPath")
        val result = if (ffmpegPath != null) {
            // yt-dlp is given the directory that contains ffmpeg, not the binary itself.
            val dir = File(ffmpegPath).parentFile.absolutePath
            // `--ffmpeg-location` is given the directory rather than the executable itself.
            val args = listOf("--ffmpeg-location", dir)
            log("[DEBUG] getFfmpegArgs: returning $args")
            args
        } else {
            log("[DEBUG] getFfmpegArgs: ffmpeg not found, returning empty list")
            // Without ffmpeg, no option is added and yt-dlp is run with its default lookup.
            emptyList()
        }
        return result
    }

    /*
     * Holds the shared setup for running yt-dlp-style downloads: private records describe a planned
     * streamlink command, a download's outcome (success, output path, error text and code, user stop)
     * and a remux result. The companion holds stateless helpers that sort URLs as YouTube or streaming
     * manifests and escape `+` in queries. It also holds one process registry, created lazily and
     * shared by every instance, and a helper that points a subprocess at a system CA bundle.
     */

    private data class StreamlinkPlan(
        val command: List<String>,
        val outputPath: String,
    )

    internal data class DownloadResult(
        val success: Boolean,
        val outputPath: String?,
        val errorMessage: String? = null,
        val errorDetail: String? = null,
        /** True if download was cancelled by user (not a failure) */
        val userStopped: Boolean = false,
        /** Optional structured error code */
        val errorCode: DownloadErrorCode? = null,
    )
}
