/*
 * Asks the yt-dlp executable for a URL's available formats as JSON and turns the answer into a
 * FormatQueryResult. queryFormats makes attempts in a fixed order, each allowing yt-dlp more:
 * plain, then with impersonation, then with browser cookies, and on Windows one last try with the
 * other cookie browser. Every attempt runs through executeQueryFormats, which builds the command
 * line, runs the process with a 60-second limit and maps a nonzero exit or blank output to a
 * message and an error code. An attempt that succeeds, or whose error code ends the retry chain,
 * is returned at once.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.stopsRetryChain
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YtDlpDownloader : Downloader {

    private fun shouldProbeLive(url: String): Boolean = !isDirectMediaUrl(url)

    override suspend fun queryFormats(url: String, browser: String?): FormatQueryResult =
        withContext(Dispatchers.IO) {
            // If the executable cannot be found, no attempt runs, and the error carries the debug
            // info with YTDLP_NOT_FOUND.
            val ytdlp = findYtDlpPath() ?: return@withContext FormatQueryResult.Error(
                "yt-dlp를 찾을 수 없습니다.\n${getDebugInfo()}",
                DownloadErrorCode.YTDLP_NOT_FOUND
            )
            
            val isWindows = System.getProperty("os.name").lowercase().contains("windows")
            
            // 1st attempt: no impersonation, no cookies
            val result1 = executeQueryFormats(ytdlp, url, useImpersonate = false, useCookies = false)
            if (result1 is FormatQueryResult.Success) {
                return@withContext result1
            }
            
            // An error whose code has stopsRetryChain set is returned unchanged, so the later
            // attempts with impersonation or cookies never run.
            if (stopsQueryChain(result1)) {
                return@withContext result1
            }

            // A result that is neither Success nor Error is logged with the text "unknown".
            val error1 = (result1 as? FormatQueryResult.Error)?.message ?: "unknown"
            captureError("queryFormats 1차 실패 (쿠키X, impersonateX): $error1", url)

            // 2nd attempt: impersonation, no cookies
            log("[DEBUG] queryFormats: 1차 시도 실패, --impersonate로 재시도 (쿠키 없이)")
            val result2 = executeQueryFormats(ytdlp, url, useImpersonate = true, useCookies = false)
            if (result2 is FormatQueryResult.Success) {
                return@withContext result2
            }

            if (stopsQueryChain(result2)) {
                return@withContext result2
            }

            val error2 = (result2 as? FormatQueryResult.Error)?.message ?: "unknown"
            captureError("queryFormats 2차 실패 (쿠키X, impersonateO): $error2", url)
            
            // 3rd attempt: impersonation and browser cookies
            log("[DEBUG] queryFormats: 2차 시도 실패, 쿠키로 재시도")
            // Only this attempt and the Windows fallback pass a browser, because the earlier
            // attempts add no cookie flags at all.
            val result3 = executeQueryFormats(ytdlp, url, useImpersonate = true, useCookies = true, browser = browser)
            if (result3 is FormatQueryResult.Success) {
                return@withContext result3
            }

            if (stopsQueryChain(result3)) {
                return@withContext result3
            }

            // Windows: on a cookie access error, retry with the other browser
            if (isWindows) {
                // Defaulting to an empty string means a non-Error result matches none of the
                // markers, so result3 is returned.
                val error3 = (result3 as? FormatQueryResult.Error)?.message ?: ""
                if (error3.contains("Could not copy") || 
                    error3.contains("database is locked") || 
                    error3.contains("브라우저가 실행") ||
                    error3.contains("cookie")) {
                    
                    // Picks the other browser. For example, browser "chrome", or an error that
                    // mentions Chrome, gives "edge", while a null or "edge" browser with no Chrome
                    // in the message gives "chrome".
                    val cookieBrowser = if (browser == "chrome" || error3.contains("Chrome")) "edge" else "chrome"
                    log("[DEBUG] queryFormats: 3차 쿠키 잠금, $cookieBrowser 으로 재시도")
                    
                    // result4 is returned whether it succeeds or fails, and no further attempt
                    // follows.
                    val result4 = executeQueryFormats(ytdlp, url, useImpersonate = true, useCookies = true, browser = cookieBrowser)
                    if (result4 is FormatQueryResult.Success) {
                        return@withContext result4
                    }
                    return@withContext result4
                }
            }
            
            // Reached off Windows, or on Windows when the third error has none of the cookie
            // markers.
            result3
        }

    /**
     * Whether the error code of a failed query ends the retry chain
     */
    private fun stopsQueryChain(result: FormatQueryResult): Boolean =
        (result as? FormatQueryResult.Error)?.code?.stopsRetryChain == true

    /**
     * Execute queryFormats with optional impersonate and cookies
     */
    private fun executeQueryFormats(ytdlp: String, url: String, useImpersonate: Boolean, useCookies: Boolean = true, browser: String? = null): FormatQueryResult {
        // Declared outside the try so that the catch can kill a process that started before an
        // exception was thrown.
        var process: Process? = null
        return try {
            val isWindows = System.getProperty("os.name").lowercase().contains("windows")
            // yt-dlp gets the encoded URL, while error capture still reports the original url.
            val yt_dlpSafeUrl = encodeUrlSpecialChars(url)

            val command = buildList {
                add(ytdlp)
                addAll(OUTPUT_ENCODING_ARGS)
                addAll(getJsRuntimeArgs())
                addAll(getFfmpegArgs())

                // -j makes yt-dlp print the media info as JSON, and --no-playlist limits it to the
                // single item, which is the output parseJsonFormats receives.
                add("-j")
                add("--no-playlist")
                add("--socket-timeout")
                add("30")
                add("--user-agent")
                add(DEFAULT_USER_AGENT)

                if (useCookies) {
                    // Default cookie browser per OS when none is given
                    add("--cookies-from-browser")
                    // On Windows a missing browser defaults to edge, and on other systems
                    // detectMacOSBrowser picks one.
                    if (isWindows) {
                        add(browser ?: "edge")
                    } else {
                        add(browser ?: detectMacOSBrowser())
                    }
                }
                // Add impersonation if requested
                if (useImpersonate) {
                    add("--impersonate")
                    // The impersonation target depends on the OS: a fixed edge/windows target on
                    // Windows, and plain chrome elsewhere.
                    if (isWindows) {
                        add("edge-101:windows-10")
                    } else {
                        add("chrome")
                    }
                }

                add(yt_dlpSafeUrl)
            }

            log("[DEBUG] queryFormats command (impersonate=$useImpersonate): $command")

            val ytdlpDir = File(ytdlp).parentFile
            // Merging stderr into stdout puts yt-dlp's error text into the same string that is
            // classified and shown to the user below.
            val pb = ProcessBuilder(command)
                .directory(ytdlpDir)
                .redirectErrorStream(true)
                .withSystemCa()

            // Windows: put the _internal folder on PATH
            val internalDir = File(ytdlpDir, "_internal")
            if (isWindows && internalDir.exists()) {
                val env = pb.environment()
                val currentPath = env["PATH"] ?: ""
                // ';' is the Windows PATH separator, and prepending makes the _internal folder the
                // first place searched.
                env["PATH"] = "${internalDir.absolutePath};$currentPath"
                log("[DEBUG] Added _internal to PATH: ${internalDir.absolutePath}")
            }
            
            process = pb.start()
            
            // Read the output on another thread so the wait below can time out
            val outputFuture = CompletableFuture.supplyAsync {
                // Draining stdout while the process runs also keeps the child from stalling on a
                // full output pipe before waitFor returns.
                process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            }
            
            // 60 second timeout
            val completed = process.waitFor(60, TimeUnit.SECONDS)
            
            if (!completed) {
                // On timeout the process is killed and the pending read is dropped without waiting
                // for it.
                process.destroyForcibly()
                return FormatQueryResult.Error("조회 시간 초과 (60초)", DownloadErrorCode.QUERY_TIMEOUT)
            }

            val jsonOutput = try {
                // If the read fails or takes more than 5 seconds, the output becomes empty, and
                // the check below then treats the run as failed.
                outputFuture.get(5, TimeUnit.SECONDS)
            } catch (e: Exception) {
                ""
            }

            val exitCode = process.exitValue()

            // Either condition means failure. For example, exit code 0 with empty output still
            // returns an Error.
            if (exitCode != 0 || jsonOutput.isBlank()) {
                val userError = formatUserFriendlyError(jsonOutput)
                val failure = classifyErrorCode(jsonOutput)
                captureError("Format query failed: $userError", url)
                return FormatQueryResult.Error(userError, failure)
            }
            
            parseJsonFormats(jsonOutput)
        } catch (e: Exception) {
            // Exceptions, such as a failed process start, kill any started process and map to
            // QUERY_FAILED with the exception message.
            process?.destroyForcibly()
            captureError("Format query exception", url, e)
            FormatQueryResult.Error("오류: ${e.message}", DownloadErrorCode.QUERY_FAILED)
        }
    }
    
    /**
     * Builds a user-facing error message from the yt-dlp output
     */
    private fun formatUserFriendlyError(rawOutput: String): String {
        // Branches are checked top to bottom and the first match wins, so the Safari case must
        // come before the general cookie case because both match "Operation not permitted" with
        // "Cookies". All matches are case-sensitive substring checks.
        return when {
            // macOS Safari sandbox permission error
            rawOutput.contains("Operation not permitted") && rawOutput.contains("Cookies") && rawOutput.contains("Safari") -> {
                "Safari 쿠키 접근 권한이 없습니다.\n\n" +
                "해결 방법:\n" +
                "1. Chrome을 설치하고 해당 사이트에 로그인 후 다시 시도\n" +
                "2. 또는 시스템 설정 > 개인정보 보호 및 보안 > 전체 디스크 접근 권한에서 SVD 허용"
            }
            // Browser cookie access denied
            rawOutput.contains("Operation not permitted") && rawOutput.contains("Cookies") -> {
                "브라우저 쿠키에 접근할 수 없습니다. Chrome을 설치하고 해당 사이트에 로그인한 후 다시 시도하세요."
            }
            // Cookie database locked or not copyable
            rawOutput.contains("database is locked") ||
            (rawOutput.contains("Could not copy") && rawOutput.contains("cookie")) -> {
                "브라우저가 실행 중입니다. 브라우저를 종료하고 다시 시도하세요."
            }
            // Matches "login", "logged-in" or "Sign in" anywhere in the output, including inside
            // longer words.
            rawOutput.contains("Sign in") || rawOutput.contains("login") || rawOutput.contains("logged-in") -> {
                "로그인이 필요한 영상입니다. 브라우저에서 해당 사이트에 로그인한 후 다시 시도하세요."
            }
            // Both capitalizations are checked. Output that matches nothing falls to the generic
            // message, which includes only the first 300 characters of the raw output.
            rawOutput.contains("Private video") || rawOutput.contains("private video") -> {
                "비공개 영상입니다. 접근 권한이 있는 계정으로 로그인하세요."
            }
            else -> {
                "포맷 조회 실패: ${rawOutput.take(300)}"
            }
        }
    }
}
