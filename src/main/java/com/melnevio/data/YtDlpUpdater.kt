/*
 * Checks for and installs newer yt-dlp releases. isUpdateNeeded matches yt-dlp error text against
 * known failure phrases, checkLatestVersion reads the latest release tag from the GitHub API and
 * caches it for six hours, and isUpdateAvailable compares that tag with the installed version. On
 * non-Mac systems, update downloads the platform binary to a temp file and probes it with a
 * metadata request. Only if the probe passes does it copy the file over the override location,
 * record the version and call YtDlpBinary.invalidate(). On Mac it hands off to updateOnedir, and
 * all network and process work runs on Dispatchers.IO.
 */
package com.melnevio.data

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * yt-dlp 자동 업데이트 모듈.
 */
object YtDlpUpdater {

    /**
     * Outcome of one update attempt; on the exception path only success and error are set, so both
     * versions stay null.
     */
    data class UpdateResult(
        val success: Boolean,
        val oldVersion: String? = null,
        val newVersion: String? = null,
        val error: String? = null,
    )

    /**
     * os.name is read once when the object initializes; a name containing neither "mac" nor
     * "windows" selects the extensionless binary.
     */
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    private const val GITHUB_API = "https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest"

    // 최신 버전 정보 캐시 (6시간)
    @Volatile private var cachedLatest: String? = null
    /**
     * Time of the last successful tag fetch; together with cachedLatest it forms the cache, which
     * changes only when a tag was parsed, so failed fetches are retried on the next call.
     */
    @Volatile private var cachedLatestAt: Long = 0L
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val LATEST_CACHE_MS = 6 * 60 * 60 * 1000L

    // ──── 업데이트 필요 여부 판단 (보편적 에러 패턴) ────
    fun isUpdateNeeded(errorMessage: String): Boolean {
        val patterns = listOf(
            "Error solving n challenge",
            "nsig extraction failed",
            "unable to extract",
            "Unsupported URL",
            "This video is unavailable",
            "Sign in to confirm your age",
            "IncompleteRead",
            "HTTP Error 403",
            "ERROR: [youtube]",
        )
        // Case-insensitive substring match, so "error: [YOUTUBE] x" matches the last pattern; an
        // empty message matches none.
        return patterns.any { errorMessage.contains(it, ignoreCase = true) }
    }

    // ──── 최신 버전 확인 ────
    suspend fun checkLatestVersion(): String? {
        return withContext(Dispatchers.IO) {
            // A cached tag younger than six hours is returned without a request; at exactly six
            // hours it is fetched again.
            val now = System.currentTimeMillis()
            // 캐시 사용
            cachedLatest?.let { cached ->
                if (now - cachedLatestAt < LATEST_CACHE_MS) return@withContext cached
            }

            try {
                // There is no response-code check, so an HTTP error makes inputStream throw, and
                // the catch turns that into null.
                val conn = URL(YtDlpOnedir.releaseUrl(GITHUB_API)).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                // Takes the first "tag_name" string value by regex instead of parsing the JSON; a
                // value containing a double quote cannot match.
                val nameRegex = """"tag_name"\s*:\s*"([^"]+)"""".toRegex()
                val match = nameRegex.find(json)
                val latest = match?.groupValues?.get(1)
                if (latest != null) {
                    cachedLatest = latest
                    cachedLatestAt = now
                }
                latest
            } catch (e: Exception) {
                println("[YtDlpUpdater] Failed to check latest version: ${e.message}")
                null
            }
        }
    }

    // ──── 현재 버전 ────
    fun getCurrentVersion(): String? {
        return YtDlpBinary.currentVersion(YtDlpDownloader().bundledYtDlpPath())
    }

    // ──── 업데이트 가능 여부 ────
    suspend fun isUpdateAvailable(): Boolean? {
        val latest = checkLatestVersion() ?: return null
        // Null from either side means the answer is unknown, which callers get as null rather than
        // false.
        val current = withContext(Dispatchers.IO) { getCurrentVersion() } ?: return null
        return YtDlpBinary.isNewer(latest, current)
    }

    // ──── 업데이트 실행 ────
    /** 패키징된 yt-dlp 업데이트를 수행한다 (단일 파일 / Mac onedir). */
    suspend fun update(
        onProgress: (Float) -> Unit = {},
    ): UpdateResult {
        return withContext(Dispatchers.IO) {
            // Mac never reaches the single-file download below.
            if (isMac) return@withContext updateOnedir(onProgress)

            try {
                val currentVer = getCurrentVersion()
                val url = getDownloadUrl()
                val ext = if (isWindows) ".exe" else ""

                // 1. 다운로드
                val tempFile = File.createTempFile("yt-dlp-update-", ext)
                println("[YtDlpUpdater] Downloading from: $url")

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 30_000
                conn.readTimeout = 60_000
                // This is -1 when the server sends no length, and then progress is never reported.
                val contentLength = conn.contentLengthLong
                conn.inputStream.use { inputStream ->
                    FileOutputStream(tempFile).use { outputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Long = 0
                        var read: Int

                        while (inputStream.read(buffer).also { read = it } != -1) {
                            outputStream.write(buffer, 0, read)
                            bytesRead += read
                            if (contentLength > 0) {
                                // For example, 4,096 of 16,384 bytes gives 0.25; the cap holds at
                                // 1 if more bytes arrive than announced.
                                onProgress((bytesRead.toFloat() / contentLength).coerceAtMost(1f))
                            }
                        }
                    }
                }

                // 2. 실행 권한 부여
                tempFile.setExecutable(true, false)

                // 3. 버전 확인
                val newVer = YtDlpBinary.readVersion(tempFile.absolutePath)
                println("[YtDlpUpdater] New version: $newVer")

                // 4. YouTube 테스트
                val testOk = testYtDlp(tempFile.absolutePath)

                // On a failed probe the temp file is deleted and the existing override file is
                // left as it was.
                if (!testOk) {
                    // 롤백 — 기존 오버라이드 유지
                    tempFile.delete()
                    return@withContext UpdateResult(
                        success = false,
                        oldVersion = currentVer,
                        newVersion = newVer,
                        error = "새 버전도 YouTube 테스트 실패"
                    )
                }

                // 5. 오버라이드 위치로 설치
                val destPath = YtDlpBinary.overrideFile()
                destPath.parentFile?.mkdirs()

                // setExecutable is repeated on the destination because copyTo does not carry file
                // permissions.
                tempFile.copyTo(destPath, overwrite = true)
                destPath.setExecutable(true, false)
                tempFile.delete()

                // 6. 버전 기록 + 리졸버 무효화 (다음 호출에서 새로 읽음)
                YtDlpBinary.recordInstalledVersion(newVer)
                // Runs after the copy so that the next lookup sees the new file.
                YtDlpBinary.invalidate()

                println("[YtDlpUpdater] Installed: $currentVer → $newVer at ${destPath.absolutePath}")
                UpdateResult(success = true, oldVersion = currentVer, newVersion = newVer)
            } catch (e: Exception) {
                println("[YtDlpUpdater] Update failed: ${e.message}")
                // Catches download, copy and version-read exceptions alike.
                UpdateResult(
                    success = false,
                    error = "업데이트 실패: ${e.message}"
                )
            }
        }
    }

    /**
     * Progress moves in fixed steps: 0.1 once the tag is known, 0.9 after install and 1.0 only
     * when the probe passes.
     */
    private suspend fun updateOnedir(onProgress: (Float) -> Unit): UpdateResult {
        val oldVersion = getCurrentVersion()
        val latest = checkLatestVersion()
            ?: return UpdateResult(false, oldVersion, null, "최신 버전을 확인하지 못했습니다")
        onProgress(0.1f)
        // Installs the exact tag from checkLatestVersion, which may be the cached one.
        if (!YtDlpOnedir.install(latest)) {
            return UpdateResult(false, oldVersion, latest, "업데이트 실패: 설치하지 못했습니다")
        }
        onProgress(0.9f)
        val exe = YtDlpOnedir.installedExecutable()
        // A missing executable counts the same as a failed probe.
        if (exe != null && testYtDlp(exe.absolutePath)) {
            onProgress(1.0f)
            return UpdateResult(true, oldVersion, latest)
        }
        return UpdateResult(false, oldVersion, latest, "새 버전도 YouTube 테스트 실패")
    }

    // ──── 다운로드 URL 반환 ────
    private fun getDownloadUrl(): String {
        return YtDlpOnedir.releaseUrl(if (isMac) "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_macos"
        else if (isWindows) "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe"
        else "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp")
    }

    // ──── 테스트 — 메타데이터 조회 ────
    private fun testYtDlp(ytDlpPath: String): Boolean {
        return try {
            // -j prints the video's metadata as JSON, --socket-timeout caps network waits at 15
            // seconds, and stderr is merged into stdout.
            val p = ProcessBuilder(
                ytDlpPath,
                "-j",
                "--no-playlist",
                "--socket-timeout", "15",
                "https://www.youtube.com/watch?v=dQw4w9WgXcQ",
            )
                .redirectErrorStream(true)
                .start()
            // Drains output on another thread so a full pipe cannot stall the process before
            // waitFor returns.
            val out = java.util.concurrent.CompletableFuture.supplyAsync {
                runCatching { p.inputStream.bufferedReader().readText() }.getOrDefault("")
            }
            // A process still running after 30 seconds is killed and counts as a failure.
            val finished = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)
            if (!finished) {
                p.destroyForcibly()
                return false
            }
            if (p.exitValue() != 0) return false
            // Waits up to 5 more seconds for the reader; a timeout throws and becomes false in the
            // catch.
            val outText = out.get(5, java.util.concurrent.TimeUnit.SECONDS)
            // Exit code 0 alone is not enough; the output must also contain a "title" key.
            outText.contains("\"title\"")
        } catch (_: Exception) {
            false
        }
    }
}
