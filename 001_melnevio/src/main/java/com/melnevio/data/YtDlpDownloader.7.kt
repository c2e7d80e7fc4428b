/*
 * Runs one media download as a flow of DownloadState on the IO dispatcher, trying yt-dlp under
 * stronger settings until one succeeds. It first checks that yt-dlp exists and that the output
 * directory has at least 2 GB free. It then tries up to three fixed combinations of impersonation
 * and browser cookies, plus another browser on Windows. A final curl attempt runs only for
 * SSL-type errors on non-live media. Every attempt gets this flow's collector, so attempts emit
 * progress themselves, while this method emits Preparing between attempts and the terminal errors.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

// This file shows part of the class YtDlpDownloader. This part holds the download flow, which
// tries yt-dlp with several cookie and impersonation strategies and falls back to curl.
// Members used here, declared in other parts:
//   private suspend fun downloadWithCurl(options: DownloadOptions, collector: FlowCollector<DownloadState>): DownloadResult
//   private suspend fun executeDownloadWithRealtimeEmit(ytDlpPath: String, options: DownloadOptions, useImpersonate: Boolean, useCookies: Boolean, collector: FlowCollector<DownloadState>): DownloadResult
//   private suspend fun emitIfRetryFutile(result: DownloadResult, collector: FlowCollector<DownloadState>): Boolean
//   private fun findYtDlpPath(): String?
//   companion object Companion
//   private class DownloadResult
class YtDlpDownloader : Downloader {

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
        if (freeAtStart < 2L * 1024 * 1024 * 1024) {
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
                details = lastResult.errorDetail,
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
                details = lastResult.errorDetail,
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
                details = lastResult.errorDetail,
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
                    details = lastResult.errorDetail,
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
            emit(DownloadState.Error(errMsg, details = lastErrorDetail, code = errCode))
            return@flow
        }

        log("[DEBUG] download: SSL 에러 감지, curl fallback 시도")
        emit(DownloadState.Preparing)

        // A successful curl result emits nothing here; only a failure produces the final Error.
        val curlResult = downloadWithCurl(options, this)
        if (!curlResult.success) {
            emit(DownloadState.Error(
                curlResult.errorMessage ?: "다운로드 실패",
                details = curlResult.errorDetail,
                code = curlResult.errorCode ?: DownloadErrorCode.DOWNLOAD_FAILED
            ))
        }
    }.flowOn(Dispatchers.IO)

}
