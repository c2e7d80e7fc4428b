/*
 * Finds stream URLs in page HTML and checks whether a live stream is currently on air, either
 * through a direct room check or by running yt-dlp as a child process. probeLiveStatus tries the
 * direct check first when the URL yields a room slug and the shared gate allows it, then falls
 * back to the injected runner or the built-in yt-dlp run. The gate is reserved before the direct
 * fetch and told the outcome afterwards. Every status result passes through the shared
 * ProbeLogThrottle, which decides whether the result is logged.
 */
package com.melnevio.data

import com.melnevio.domain.Downloader
import com.melnevio.domain.ExtractionResult
import com.melnevio.domain.LiveProbeStatus
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The edge fetcher returns null when it gets no response, and that null is logged as a distinct
 * fallback path; directSiteProbe set to false skips the direct check entirely.
 */
class YtDlpDownloader(
    private val fetchChaturbateEdgeForProbe: (roomSlug: String) -> String?,
    private val directProbeGate: DirectProbeGate = DirectProbeGate(),
    private val directSiteProbe: Boolean = true,
    // Optional replacement for the yt-dlp is_live probe:
    // (url, referer) -> (output, timedOut), or null to use the built-in runner.
    private val isLiveProbeRunner: ((String, String?) -> Pair<String, Boolean>?)? = null
) : Downloader {

    /**
     * Tries three patterns in order and returns the first hit, so a packed player URL wins over
     * any plain .m3u8 link on the same page.
     */
    private fun parseM3u8FromContent(content: String, pageUrl: String): Result<ExtractionResult> {
        // 1. Packed player setup: take the best URL it offers.
        PackedM3u8.bestUrl(content)?.let { url ->
            val (title, thumbnail) = pageTitleAndThumbnail(content)
            return Result.success(ExtractionResult(url, pageUrl, title, thumbnail))
        }

        // 2. Rebuild the surrit playlist UUID from a packed 'm3u8|<parts>|...' word list.
        val evalPattern = Regex("""'m3u8\|([^']+)'""")
        evalPattern.find(content)?.let { evalMatch ->
            val parts = evalMatch.groupValues[1].split("|")
            // indexOf gives -1 when the word is absent, and the check below also rejects index 0.
            val surritIndex = parts.indexOf("surrit")
            if (surritIndex > 0) {
                val hexParts = mutableListOf<String>()
                // The bound stops before surritIndex - 1, so the word just before "surrit" is
                // never taken; with parts [a,b,c,d,e,x,surrit], i runs over 0..4 and collects
                // a..e.
                for (i in 0 until surritIndex - 1) {
                    if (parts[i].matches(Regex("[a-f0-9]+"))) {
                        hexParts.add(parts[i])
                    }
                }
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
        val directM3u8Pattern = Regex("""https?://[^"'\s]+\.m3u8[^"'\s]*""")
        // This fallback returns no title or thumbnail.
        directM3u8Pattern.find(content)?.let { return Result.success(ExtractionResult(it.value, pageUrl)) }

        return Result.failure(Exception("m3u8 URL을 찾을 수 없습니다."))
    }

    private fun pageTitleAndThumbnail(content: String): Pair<String?, String?> {
        // Matches og:title with its attributes in either order; the page's <title> is used only
        // when neither order matches.
        val ogTitleMatch = Regex("""og:title"[^>]+content="([^"]+)"""")
            .find(content) ?: Regex("""content="([^"]+)"[^>]+og:title""").find(content)
        val titleMatch = Regex("""<title>([^<]+)</title>""").find(content)
        // Only the title gets HTML entities decoded; the thumbnail URL is returned as it appears
        // in the page.
        val title = (ogTitleMatch?.groupValues?.get(1)?.trim()
            ?: titleMatch?.groupValues?.get(1)?.trim())?.let { decodeHtmlEntities(it) }
        val thumbnail = Regex("""og:image"[^>]+content="([^"]+)"""")
            .find(content)?.groupValues?.get(1)?.trim()
        return title to thumbnail
    }

    override suspend fun probeIsLive(url: String, referer: String?): Boolean = withContext(Dispatchers.IO) {
        // A URL that fails shouldProbeLive, a missing yt-dlp, or a timeout all give false instead
        // of an error.
        if (!shouldProbeLive(url)) return@withContext false
        val (output, timedOut) = runIsLiveProbe(url, referer, timeoutSeconds = 12) ?: return@withContext false
        if (timedOut) return@withContext false
        // yt-dlp prints is_live as text, so any line reading True, in any case, counts as live.
        val live = output.lineSequence().map { it.trim() }.any { it.equals("True", ignoreCase = true) }
        DebugLog.log("yt-dlp", "probeIsLive=$live url=${DebugLog.brief(url, 120)}")
        live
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
        val (output, timedOut) = isLiveProbeRunner?.invoke(url, referer)
            ?: runIsLiveProbe(url, referer, timeoutSeconds = 60) ?: return@withContext LiveProbeStatus.UNKNOWN
        val status = classifyLiveProbeOutput(output, timedOut)

        // UNKNOWN results carry a short reason: the first ERROR line or a timeout note.
        logProbe(url, status, path) {
            // Only UNKNOWN results get a reason, and a timeout wins over any output because
            // timed-out runs return empty output.
            when {
                status != LiveProbeStatus.UNKNOWN -> ""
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
        val decision = ProbeLogThrottle.shared.record(
            roomUrl = url, statusKey = status.name,
            nowMs = System.currentTimeMillis(), path = path,
        )
        if (decision.logLine) DebugLog.log(
            tag = "yt-dlp",
            message = "probeLiveStatus=$status url=${DebugLog.brief(url, 120)}${why()}",
        )
        decision.summary?.let { DebugLog.log("yt-dlp", it) }
    }

    /**
     * Runs yt-dlp to print `is_live` for [url]. Returns (output, timedOut), or null when
     * yt-dlp is not found or the process could not be run.
     */
    private fun runIsLiveProbe(url: String, referer: String?, timeoutSeconds: Long): Pair<String, Boolean>? {
        val ytDlp = findYtDlpPath() ?: return null
        var process: Process? = null
        try {
            val command = mutableListOf<String>().apply {
                add(ytDlp)
                // OUTPUT_ENCODING_ARGS comes before the JS runtime arguments and the probe
                // options, and the URL is always the last argument.
                addAll(OUTPUT_ENCODING_ARGS)
                addAll(getJsRuntimeArgs())
                add("--no-playlist")
                add("--no-warnings")
                add("--socket-timeout"); add("10")
                add("--print"); add("%(is_live)s")
                add("--user-agent"); add(DEFAULT_USER_AGENT)
                if (!referer.isNullOrBlank()) {
                    add("--add-header")
                    add("Referer: $referer")
                }
                add(encodeUrlSpecialChars(url))
            }
            // yt-dlp runs from its own folder, and stderr is merged into stdout so ERROR lines
            // reach the reason text above.
            process = withSystemCa(ProcessBuilder(command)
                .directory(File(ytDlp).parentFile)
                .redirectErrorStream(true))
                .start()
            val startedProcess = process
            // The output is read on another thread while waitFor runs, so a full pipe cannot stall
            // the child until the timeout.
            val outputFuture = CompletableFuture.supplyAsync {
                startedProcess.inputStream.bufferedReader(Charsets.UTF_8).readText()
            }
            // On timeout the partial output is dropped and an empty string is returned with the
            // timeout flag set.
            if (!startedProcess.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                startedProcess.destroyForcibly()
                return "" to true
            }
            // Waits at most 2 seconds more for the reader; a failed read gives empty output, not
            // null.
            val output = try { outputFuture.get(2, TimeUnit.SECONDS) } catch (e: Exception) { "" }
            return output to false
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on every exit path, including the early returns above, so no yt-dlp process is
            // left running.
            process?.destroyForcibly()
        }
    }

}
