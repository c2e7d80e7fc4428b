/*
 * Fetches a video's format metadata on the desktop by running the yt-dlp command-line tool and
 * parsing its JSON output. queryFormats drives an escalating retry chain: a plain query, then
 * impersonation, then browser cookies, then on Windows a retry without extension cookies or with
 * another browser. Each step calls executeQueryFormats, which builds the command, starts the
 * process and reads its merged output on a separate thread. Failures are mapped twice:
 * formatUserFriendlyError gives the message and classifyErrorCode gives the code. An error whose
 * code stops the retry chain ends the chain at once, since later steps would not change it.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.isRateLimited
import com.melnevio.domain.stopsRetryChain
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * yt-dlp CLI를 실행하여 다운로드를 수행하는 Downloader 구현체
 * (JVM/Desktop 전용)
 */
actual class YtDlpDownloader : Downloader {
    /**
     * Returns the first Success, otherwise the error from the last step attempted. The whole chain
     * runs on the IO dispatcher because each step blocks on an external process for up to 60
     * seconds.
     */
    actual override suspend fun queryFormats(url: String, browser: String?): FormatQueryResult =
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
            val result1 = executeQueryFormats(ytDlpPath, url, useImpersonate = false, useCookies = false)
            if (result1 is FormatQueryResult.Success) return@withContext result1

            // 즉시 실패 에러: 폴백 무의미
            if (stopsQueryChain(result1)) {
                return@withContext result1
            }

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
            if (isWindows) {
                // Matches on the message produced by formatUserFriendlyError, not raw yt-dlp
                // output, which is why a Korean phrase sits among the English ones.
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
                    if (result4 is FormatQueryResult.Success) return@withContext result4
                    // All retries failed — return the final error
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
                add("-j") // JSON 출력
                add("--no-playlist")
                add("--socket-timeout"); add("30")
                add("--user-agent"); add(DEFAULT_USER_AGENT)
                // 쿠키 인자 적용
                cookieArgs?.let { addAll(it.args) }
                if (useImpersonate) {
                    add("--impersonate")
                    // The impersonation target depends on the OS: an Edge-on-Windows profile on
                    // Windows, a generic chrome target elsewhere.
                    add(if (isWindows) "edge-101:windows-10" else "chrome")
                }
                add(encodeUrlSpecialChars(url)) // URL 이스케이프 처리
            }

            // 디버그: 실제 실행되는 명령어 출력
            log("[DEBUG] queryFormats command (impersonate=$useImpersonate): $command")

            // yt-dlp 디렉토리를 작업 디렉토리로 설정
            val ytDlpDir = File(ytDlpPath).parentFile

            // 시스템 CA 인증서를 프로세스에 적용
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
            val outputFuture = CompletableFuture.supplyAsync {
                // Draining the pipe on another thread keeps a full output buffer from blocking
                // yt-dlp until waitFor times out. Because stderr is merged into stdout, this text
                // holds both the JSON and any error messages.
                process.inputStream.bufferedReader().readText()
            }

            // 타임아웃 대기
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
        return when {
            // Safari 쿠키 접근 권한 없음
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
            output.contains("database is locked") ||
                    (output.contains("Could not copy") && output.contains("cookie")) -> {
                "브라우저가 실행 중입니다. 브라우저를 종료하고 다시 시도하세요."
            }
            // Matching is case-sensitive substring search, so "login" matches but "Login" alone
            // does not.
            output.contains("Sign in") || output.contains("login") || output.contains("logged-in") -> {
                "로그인이 필요한 영상입니다. 브라우저에서 해당 사이트에 로그인한 후 다시 시도하세요."
            }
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

}
