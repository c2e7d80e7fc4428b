/*
 * Wraps the yt-dlp command-line tool behind the Downloader interface. Process-wide bookkeeping
 * lives in the companion object, and per-instance live-download state lives in volatile fields. In
 * the code here, extractM3u8FromPage runs yt-dlp on the IO dispatcher so that it saves the fetched
 * page as a .dump file without downloading any media. It then finds that file and passes its text
 * to parseM3u8FromContent. Cookie arguments are built before the process starts and are closed in
 * finally on every exit path.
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

/**
 * Default arguments supply the built-in probe function and the shared gate, and callers can pass
 * replacements; isLiveProbeRunner stays null unless one is given.
 */
class YtDlpDownloader(
    private val fetchChaturbateEdgeForProbe: (String) -> String =
        { ChaturbateEdgeProbe.fetchRealM3u8(it) },
    private val directProbeGate: DirectProbeGate = DirectProbeGate.shared,
    private val directSiteProbe: Boolean = false,
    private val isLiveProbeRunner: ((String, String) -> Pair<String, Boolean>)? = null
) : Downloader {
    companion object {
        /**
         * Maps each running remux process to its list of files; the concurrent map lets several
         * threads add and remove entries without an external lock.
         */
        private val activeRemuxes = ConcurrentHashMap<Process, List<File>>()

        /**
         * Volatile, so a value set on one thread is seen by other threads without locking.
         */
        @Volatile
        private var shuttingDown = false

        private const val HIDDEN_TEMP_DIR_NAME = ".svd-tmp"
        private const val LIVE_MONITOR_INTERVAL_MS = 10_000L
        private const val LIVE_PROGRESS_LOG_INTERVAL_MS = 30_000L
        private const val LIVE_NOTABLE_LOG_LIMIT = 40
        /**
         * The L on the first factor makes the product a Long, 2,147,483,648 bytes, so it does not
         * overflow Int.
         */
        private const val MIN_FREE_SPACE_BYTES = 2L * 1024 * 1024 * 1024  // 2 GiB

        /**
         * A concurrent key set, so threads can add and remove entries without external locking.
         */
        private val activeTempDirs: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Created only on first access.
         */
        private val liveProcessRegistry: LiveProcessRegistry by lazy { LiveProcessRegistry() }

        private const val ORPHAN_GRACEFUL_WAIT_MS = 10_000L
        private const val RECOVERY_QUIET_WINDOW_MS = 5_000L

        // Windows 가 아닐 때 읽을 수 있는 첫 시스템 CA 번들 경로 (없으면 null)
        private val SYSTEM_CA_BUNDLE: String? by lazy {
            // Lazy, so the file checks run once, on first use; the first path that both exists and
            // is readable wins, which makes list order the priority.
            if (!System.getProperty("os.name").lowercase().contains("windows")) {
                listOf("/etc/ssl/cert.pem", "/private/etc/ssl/cert.pem")
                    .map(::File)
                    .firstOrNull { it.exists() && it.canRead() }
                    ?.absolutePath
            } else null
        }

        internal val OUTPUT_ENCODING_ARGS: List<String> = listOf("--encoding", "utf-8")
        /**
         * Picked once from os.name: Windows hosts get the first string, and every other OS gets
         * the second.
         */
        private val DEFAULT_USER_AGENT: String = run {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("windows")) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:133.0) Gecko/20100101 Firefox/133.0"
            } else {
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:133.0) Gecko/20100101 Firefox/133.0"
            }
        }
        private val EXTRACTABLE_SITES = listOf("missav.ws", "missav.com")
        private val YOUTUBE_DOMAINS = listOf("youtube.com", "youtu.be", "youtube-nocookie.com")
        // Known streaming manifest extensions.
        private val STREAMING_EXTENSIONS = listOf(".m3u8", ".m3u", ".mpd", ".f4m", ".ism", ".isml")
        // OS 별 Deno/FFmpeg 바이너리 파일명.
        private val DENO_NAME: String =
            if (System.getProperty("os.name").lowercase().contains("windows")) "deno.exe" else "deno"
        private val FFMPEG_NAME: String =
            if (System.getProperty("os.name").lowercase().contains("windows")) "ffmpeg.exe" else "ffmpeg"
    }

    @Volatile
    private var currentProcess: Process? = null

    @Volatile
    private var streamlinkDisabled = false

    @Volatile
    private var isLiveDownloading = false

    @Volatile
    private var userStoppedLive = false

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var liveFinalizeLatch: CountDownLatch? = null

    @Volatile
    private var lastPlacedLivePath: String? = null

    override fun getLastLiveFinalPath(): String? = lastPlacedLivePath

    @Volatile
    var fallbackTimer: Timer? = null

    @Volatile
    private var registeredLivePid: Long? = null

    // A plain substring test on the whole URL, so a listed domain anywhere in it, including the
    // path or query, counts as a match.
    fun isExtractableSite(url: String): Boolean {
        return EXTRACTABLE_SITES.any { url.contains(it) }
    }

    override suspend fun extractM3u8FromPage(pageUrl: String, browser: String): Result<ExtractionResult> =
        withContext(Dispatchers.IO) {
            // Fails at once when no binary is found, before any cookie arguments are built.
            val ytDlpPath = findYtDlpPath()
                ?: return@withContext Result.failure(Exception("yt-dlp를 찾을 수 없습니다."))

            var process: Process? = null
            // Built before the try so that finally can close it however the try exits.
            val cookieArgs = CookieArgs.build(listOf(pageUrl), browser)
            try {
                // A fixed folder under the JVM temp directory that every call reuses; mkdirs does
                // nothing when the folder already exists.
                val tempDir = File(System.getProperty("java.io.tmpdir"), "svd-extract")
                tempDir.mkdirs()

                val args = buildList {
                    add(ytDlpPath)
                    addAll(OUTPUT_ENCODING_ARGS)
                    addAll(getJsRuntimeArgs())
                    // The impersonation target depends on os.name: one target for Windows and
                    // another for everything else.
                    add("--impersonate")
                    add(
                        if (System.getProperty("os.name").lowercase().contains("windows")) "edge-101:windows-10"
                        else "chrome-131:macos-14"
                    )
                    addAll(cookieArgs.args)
                    // With --skip-download, yt-dlp saves the fetched page and prints where it
                    // saved it; the "Saving request to" line parsed below depends on this.
                    add("--write-pages")
                    add("--skip-download")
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

                val output = try {
                    // Allows the reader 5 more seconds; any failure yields an empty string, which
                    // then fails the regex match.
                    outputFuture.get(5, TimeUnit.SECONDS)
                } catch (_: Exception) { "" }

                // Find dump file path from output: "Saving request to /path/to/file.dump"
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
                process?.destroyForcibly()
                captureError("m3u8 extraction failed", pageUrl, e)
                Result.failure(Exception("추출 오류: ${e.message}"))
            } finally {
                cookieArgs.close()
            }
        }

}
