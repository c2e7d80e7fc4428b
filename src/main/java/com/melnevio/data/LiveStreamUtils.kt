package com.melnevio.data

import java.io.File
import java.net.URI

private val LIVE_ELAPSED_PAREN_REGEX = Regex("""\((\d{1,3}):(\d{2}):(\d{2})\)""")
private val LIVE_ELAPSED_LEADING_REGEX = Regex("""\[download\]\s+(\d{1,3}):(\d{2}):(\d{2})(?:\s|$)""")
private val LIVE_SPEED_REGEX = Regex("""\bat\s+([\d.]+\w+/s)""")
private val LIVE_BYTES_LINE_REGEX = Regex("""\[download\]\s+~?[\d.]+\s*[KMGT]?i?B\s+at\s""")
private val IS_LIVE_REGEX = Regex(""""is_live"\s*:\s*(true|false|null)""")

fun liveArgs(isLive: Boolean): List<String> = if (isLive) listOf(
    "--no-part",
    "--hls-use-mpegts",
    // Let ffmpeg reconnect on dropped connections and HTTP errors.
    "--downloader-args", FFMPEG_RECONNECT_ARGS,
) else emptyList()

// Counts log lines reporting failed or skipped segments / playlist reloads.
fun countSegmentFailures(lines: List<String>): Int = lines.count { line ->
    line.contains("Failed to open segment") ||
        line.contains("Error when loading first segment") ||
        line.contains("Failed to reload playlist") ||
        line.contains("Cannot reload") ||
        (line.contains("Skip ('") && line.contains("')")) ||
        line.contains("Failed to fetch segment") ||
        line.contains("Reloading failed") ||
        line.contains("No new segments in playlist")
}

fun isStreamlinkNotableLine(line: String): Boolean =
    line.contains("][warning]") || line.contains("][error]")

const val FFMPEG_RECONNECT_ARGS =
    "ffmpeg_i:-reconnect 1 -reconnect_streamed 1 -reconnect_on_network_error 1 " +
        "-reconnect_on_http_error 4xx,5xx -reconnect_delay_max 5"

// Streamlink-style progress, e.g. `Written 12.5 MiB (1m20s @ 2.0 MiB/s)`
private val STREAMLINK_PROGRESS_REGEX = Regex("""Written\s.*\((?:(\d+)h)?(?:(\d+)m)?(\d+)s(?:\s*@\s*([^)]+?))?\)""")

fun parseLiveProgress(line: String): LiveProgress? {
    // Lines with a percentage are regular progress and belong to the percent-based parser, so both
    // checks return null before any live parsing.
    if (!line.contains("[download]")) return null
    if (line.contains("%")) return null

    // The Streamlink form is tried first, and its hours and minutes are optional, e.g. "(1m20s @
    // 2.0 MiB/s)" gives 80 seconds and speed "2.0 MiB/s".
    STREAMLINK_PROGRESS_REGEX.find(line)?.let { m ->
        val h = m.groupValues[1].toLongOrNull() ?: 0L
        val min = m.groupValues[2].toLongOrNull() ?: 0L
        val sec = m.groupValues[3].toLongOrNull() ?: 0L
        val extra = m.groupValues[4]
        return LiveProgress(
            h * 3600 + min * 60 + sec,
            extra.takeIf { it.isNotBlank() },
        )
    }

    // The parenthesised "(h:mm:ss)" form wins over a bare time right after "[download]", e.g.
    // "(01:02:03)" gives 3723 seconds.
    val match = LIVE_ELAPSED_PAREN_REGEX.find(line) ?: LIVE_ELAPSED_LEADING_REGEX.find(line) ?: return null
    val hours = match.groupValues[1].toLongOrNull() ?: return null
    val minutes = match.groupValues[2].toLongOrNull() ?: return null
    val seconds = match.groupValues[3].toLongOrNull() ?: return null
    val elapsed = hours * 3600 + minutes * 60 + seconds
    // A speed needs "at" followed by a number and a unit ending in "/s"; otherwise it stays null.
    val speed = LIVE_SPEED_REGEX.find(line)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    return LiveProgress(elapsed, speed)
}

/**
 * Matches byte-count lines like "[download] ~12.3MiB at ..." without requiring an elapsed time.
 */
fun isLiveProgressLine(line: String): Boolean =
    !line.contains("%") && LIVE_BYTES_LINE_REGEX.containsMatchIn(line)

fun uniquifyFileName(fileName: String, exists: (String) -> Boolean): String {
    if (!exists(fileName)) return fileName
    // A dot at index 0 is treated as part of the name, so ".env" becomes ".env (2)", not "
    // (2).env".
    val dot = fileName.lastIndexOf('.')
    val base = if (dot > 0) fileName.substring(0, dot) else fileName
    val ext = if (dot > 0) fileName.substring(dot) else ""
    // Counting starts at 2 and never ends, so this returns only once the exists check reports a
    // free name, e.g. "a.mp4" then "a (2).mp4".
    return generateSequence(2) { it + 1 }
        .map { "$base ($it)$ext" }
        .first { !exists(it) }
}

/**
 * Anything other than an explicit true, including null, a missing key or false, reads as not live.
 */
fun parseIsLive(metadataJson: String): Boolean =
    IS_LIVE_REGEX.find(metadataJson)?.groupValues?.get(1) == "true"

/**
 * Only a live recording the user stopped is kept; every other finish deletes the output.
 */
fun finalizeAction(isLive: Boolean, userStopped: Boolean): FinalizeAction =
    if (isLive && userStopped) FinalizeAction.SAVE else FinalizeAction.DELETE

fun isDirectMediaUrl(url: String): Boolean {
    // Static file extensions, ignoring any query string.
    val lower = url.substringBefore('?').lowercase()
    val staticMediaExt = listOf(".mp4", ".ts", ".webm", ".mp3", ".m4a", ".mkv", ".mov", ".flv", ".aac", ".wav")
    if (staticMediaExt.any { lower.endsWith(it) }) return true
    // Tokenized YouTube video blobs, which carry no file extension.
    if (url.contains("googlevideo.com/videoplayback")) return true
    return false
}

// Direct media is never live; a query hint or known live state confirms it;
// otherwise only sources other than "manual"/"query" need a probe.
fun resolveLiveSource(queryIsLive: Boolean, knownIsLive: Boolean?, source: String, isDirectMedia: Boolean): LiveResolution {
    if (isDirectMedia) return LiveResolution.NOT_LIVE
    if (queryIsLive || knownIsLive == true) return LiveResolution.CONFIRMED_LIVE
    // Sources "manual" and "query" with no live hint are taken as not live without a probe.
    return if (source == "manual" || source == "query") LiveResolution.NOT_LIVE else LiveResolution.NEEDS_PROBE
}

fun isStreamingManifestUrl(url: String): Boolean {
    // The fragment is stripped too, so "x.m3u8#t=1" still counts as a manifest.
    val lower = url.substringBefore('?').substringBefore('#').lowercase()
    return (lower.endsWith(".m3u8") || lower.endsWith(".mpd")) && !isDirectMediaUrl(url)
}

/**
 * The leading dot in the suffix check keeps "notkick.com" from matching "kick.com".
 */
private fun hostMatches(host: String, base: String): Boolean = host == base || host.endsWith(".$base")

fun isLiveHostLivePage(pageUrl: String?): Boolean {
    if (pageUrl.isNullOrBlank()) return false
    val uri = try { URI(pageUrl) } catch (e: Exception) { return false }
    val host = uri.host?.lowercase() ?: return false
    val segments = (uri.path ?: "").split('/').filter { it.isNotBlank() }
    return when {
        // Only "/live/{id}" pages count; other chzzk paths are not live pages.
        hostMatches(host, "chzzk.naver.com") -> segments.size >= 2 && segments[0] == "live"
        hostMatches(host, "sooplive.co.kr") || hostMatches(host, "sooplive.com") || hostMatches(host, "afreecatv.com") ->
            host.startsWith("play.")
        hostMatches(host, "twitch.tv") || hostMatches(host, "kick.com")
        || hostMatches(host, "chaturbate.com") || hostMatches(host, "cam4.com") ->
            segments.size == 1
        else -> false
    }
}

// For a streaming manifest opened from a known live page, prefer the page URL.
fun preferPageUrlForLiveHost(downloadUrl: String, referer: String?): String? =
    if (isStreamingManifestUrl(downloadUrl) && isLiveHostLivePage(referer)) referer else null

const val EXTENSION_DEDUP_WINDOW_MS = 10000L

fun isDuplicateExtensionRequest(
    effectiveUrl: String,
    activeUrls: Collection<String>,
    recentRequestAtMs: Long?,
    nowMs: Long,
    dedupWindowMs: Long = EXTENSION_DEDUP_WINDOW_MS,
): Boolean = effectiveUrl in activeUrls || (recentRequestAtMs != null && nowMs - recentRequestAtMs < dedupWindowMs)

fun liveStoppedNoDataErrorSummary(errorLines: List<String>): String? {
    // The joined errors are capped at 500 characters, and blank output becomes null.
    val summary = errorLines.joinToString("\n").take(500)
    return summary.ifBlank { null }
}

/**
 * The name has no anchors, but matches requires the whole string, so "CON" is reserved and
 * "CONFIG" is not.
 */
private val WINDOWS_RESERVED_NAME = Regex("""(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])""")

// Derive the channel handle from the live page the user opened, one segment per
// live host.
fun liveChannelName(pageUrl: String?): String? {
    if (pageUrl.isNullOrBlank()) return null
    val uri = try { URI(pageUrl) } catch (e: Exception) { return null }
    val host = uri.host?.lowercase() ?: return null
    val segments = (uri.path ?: "").split('/').filter { it.isNotBlank() }
    val raw = when {
        // chzzk.naver.com/live/{channelId}
        hostMatches(host, "chzzk.naver.com") ->
            if (segments.size >= 2 && segments[0] == "live") segments[1] else null
        // play.sooplive.co.kr/{userId} (and sooplive.com/afreecatv.com play.*)
        hostMatches(host, "sooplive.co.kr") || hostMatches(host, "sooplive.com") || hostMatches(host, "afreecatv.com") ->
            segments.firstOrNull()?.takeIf { host.startsWith("play.") }
        // twitch.tv/{channel}, kick.com/{channel}, chaturbate.com/{room}, cam4.com/{room}
        hostMatches(host, "twitch.tv") || hostMatches(host, "kick.com")
        || hostMatches(host, "chaturbate.com") || hostMatches(host, "cam4.com") ->
            segments.singleOrNull()
        // youtube.com/@{handle}
        hostMatches(host, "youtube.com") -> segments.firstOrNull()?.takeIf { it.startsWith("@") }
        else -> null
    } ?: return null

    // Replace characters invalid in file names and strip dots so the result is
    // always a usable single folder name.
    val s = raw.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        .trim('.').take(80)
    // A name made only of dots or spaces becomes blank and is rejected.
    if (s.isBlank()) return null
    // Windows reserves these device names regardless of case.
    return if (WINDOWS_RESERVED_NAME.matches(s)) "${s}_" else s
}

// Folder = <baseDir>/<domain>/<channel>, skipping whichever part is null.
fun resolveDownloadOutputDir(baseDir: String, domain: String?, channel: String?): String =
    listOfNotNull(domain, channel).fold(baseDir) { acc, part -> acc + File.separator + part }

private val FFMPEG_FRAME_TIME = Regex("""frame=\s*(\d+).*?time=(\d+):(\d{2}):(\d{2}(?:\.\d+)?)""")
private val FFMPEG_DECLARED_FPS = Regex("""[,\s](\d+(?:\.\d+)?)\s*fps\b""")

// Recordings shorter than this are not judged for dropped frames.
const val RECORDING_QUALITY_MIN_SECONDS = 60.0

// ffmpeg rewrites its progress line in place, so one line may hold several
// `frame=… time=…` snapshots; the last one wins. The declared fps comes from the
// first `Video:` stream line.
fun parseRecordingQuality(lines: List<String>): RecordingQuality? {
    var frames: Long? = null
    var seconds = 0.0
    // Matches are taken in line order, so the frames and time of the last snapshot in the last
    // matching line are kept.
    for (m in lines.flatMap { FFMPEG_FRAME_TIME.findAll(it) }) {
        frames = m.groupValues[1].toLongOrNull()
        seconds = m.groupValues[2].toDouble() * 3600 + m.groupValues[3].toDouble() * 60 +
            m.groupValues[4].toDouble()
    }
    // Without any frame/time snapshot there is nothing to judge, so the whole result is null.
    val f = frames ?: return null
    val videoLine = lines.firstOrNull { "Video:" in it }
    // The fps must follow a comma or whitespace, e.g. "1920x1080, 29.97 fps" yields 29.97.
    val declared = videoLine?.let { l -> FFMPEG_DECLARED_FPS.find(l)?.groupValues?.get(1)?.toDoubleOrNull() }
    return RecordingQuality(f, seconds, declared)
}

fun diagnosticLines(lines: List<String>, tail: Int = 25): List<String> {
    // At most 8 header lines are taken; distinct drops tail lines that repeat them and keeps the
    // first occurrence.
    val head = lines.filter { "Stream #" in it || "Input #" in it || "Duration:" in it }.take(8)
    return (head + lines.takeLast(tail)).distinct()
}

fun isRecordingSubstantiallyIncomplete(q: RecordingQuality?): Boolean {
    // A null quality or a missing ratio returns false, so only recordings of at least 60 seconds
    // with a known ratio below 0.7 count as incomplete.
    val ratio = q?.ratio ?: return false  // no fps metadata to compare against, nothing actionable
    return q.seconds >= RECORDING_QUALITY_MIN_SECONDS && ratio < 0.7
}
