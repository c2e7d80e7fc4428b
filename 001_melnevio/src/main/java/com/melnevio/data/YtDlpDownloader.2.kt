/*
 * Runs yt-dlp as an external process to ask whether a URL is currently live, and scans page
 * content for an m3u8 playlist URL. Both probe methods move to the IO dispatcher and call
 * runIsLiveProbe, which builds the command, starts the process with stderr merged into stdout, and
 * returns the output with a timeout flag, or null on failure. probeIsLive reduces that output to a
 * boolean under a 12 s limit. probeLiveStatus classifies it into a LiveProbeStatus under a 60 s
 * limit and lets a shared throttle decide what gets logged. The content parser tries a packed
 * pipe-separated token list first and then falls back to the first plain m3u8 URL.
 */
package com.melnevio.data

import com.melnevio.domain.Downloader
import com.melnevio.domain.ExtractionResult
import com.melnevio.domain.LiveProbeStatus
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YtDlpDownloader : Downloader {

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

    override suspend fun probeLiveStatus(url: String, referer: String?): LiveProbeStatus =
        withContext(Dispatchers.IO) {
            val timeoutSeconds = 60L
            // A null result returns UNKNOWN directly, skipping classification and the throttled
            // logging below.
            val (out, timedOut) = runIsLiveProbe(url, referer, timeoutSeconds)
                ?: return@withContext LiveProbeStatus.UNKNOWN
            val status = classifyLiveProbeOutput(out, timedOut)
            // 같은 URL의 반복 결과 로그를 줄이기 위해 throttle 결정에 따름
            val decision = ProbeLogThrottle.shared.record(
                url,
                status.name,
                System.currentTimeMillis()
            )
            if (decision.logLine) {
                val reason = when {
                    status == LiveProbeStatus.UNKNOWN && !timedOut -> {
                        // Because stderr is merged into out, yt-dlp error messages appear here;
                        // the first line containing ERROR, cut to 200 characters, is appended in
                        // parentheses.
                        val errLine = out.lineSequence().firstOrNull { it.contains("ERROR") }
                            ?.trim()
                            ?.let { DebugLog.brief(it, 200) }
                        if (errLine != null) " ($errLine)" else ""
                    }
                    status == LiveProbeStatus.UNKNOWN -> " (timed out)"
                    else -> ""
                }
                DebugLog.log(
                    "yt-dlp",
                    "probeLiveStatus=$status url=${DebugLog.brief(url, 120)}$reason"
                )
            }
            // The throttle's summary is logged even when logLine suppressed the per-call line.
            decision.summary?.let { DebugLog.log("yt-dlp", it) }
            status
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
            process?.destroyForcibly()
        }
    }

    /**
     * Content에서 m3u8 URL 추출
     */
    private fun parseM3u8FromContent(content: String, pageUrl: String): Result<ExtractionResult> {
        // eval 패턴: 'm3u8|hex|hex|surrit|...|playlist'
        val evalPattern = Regex("""'m3u8\|([^']+)'""")
        val evalMatch = evalPattern.find(content)

        if (evalMatch != null) {
            val sequence = evalMatch.groupValues[1]
            val parts = sequence.split("|")

            // surrit 위치 찾기
            val surritIndex = parts.indexOf("surrit")
            // Index 0 and a missing marker (-1) both skip this branch and go straight to the
            // fallback.
            if (surritIndex > 0) {
                // surrit 앞의 hex 파트들을 역순으로 이어 UUID 구성
                val uuidParts = mutableListOf<String>()
                // Example: parts [a1, b2, c3, d4, e5, ff, surrit] give surritIndex 6, the loop
                // covers 0..4, and the UUID becomes e5-d4-c3-b2-a1.
                for (i in 0 until (surritIndex - 1)) {  // surrit 바로 앞 항목은 제외
                    val part = parts[i]
                    if (part.matches(Regex("[a-f0-9]+"))) {
                        uuidParts.add(part)
                    }
                }

                // At least five hex parts are required; any beyond the first five are ignored.
                if (uuidParts.size >= 5) {
                    val reversedUuid =
                        "${uuidParts[4]}-${uuidParts[3]}-${uuidParts[2]}-${uuidParts[1]}-${uuidParts[0]}"
                    val m3u8Url = "https://surrit.com/$reversedUuid/playlist.m3u8"

                    // 제목 추출
                    val ogTitlePattern = Regex("""og:title"[^>]+content="([^"]+)"""")
                    val ogTitlePattern2 = Regex("""content="([^"]+)"[^>]+og:title""")
                    val titlePattern = Regex("""<title>([^<]+)</title>""")
                    
                    // og:title in either attribute order is preferred over the <title> element.
                    val titleRaw = ogTitlePattern.find(content)?.groupValues?.get(1)?.trim() 
                        ?: ogTitlePattern2.find(content)?.groupValues?.get(1)?.trim()
                        ?: titlePattern.find(content)?.groupValues?.get(1)?.trim()
                    
                    val title = titleRaw?.let { decodeHtmlEntities(it) }

                    // 썸네일 추출
                    val ogImagePattern = Regex("""og:image"[^>]+content="([^"]+)"""")
                    val thumbnail = ogImagePattern.find(content)?.groupValues?.get(1)?.trim()

                    return Result.success(ExtractionResult(m3u8Url, pageUrl, title, thumbnail))
                }
            }
        }

        // fallback: 일반 m3u8 URL 패턴 찾기
        val directM3u8Pattern = Regex("""https?://[^"'\s]+\.m3u8[^"'\s]*""")
        // The fallback takes the first http(s) URL containing .m3u8, ending at a quote or
        // whitespace, and carries no title or thumbnail.
        val directMatch = directM3u8Pattern.find(content)
        if (directMatch != null) {
            return Result.success(ExtractionResult(directMatch.value, pageUrl))
        }

        return Result.failure(Exception("m3u8 URL을 찾을 수 없습니다."))
    }
}
