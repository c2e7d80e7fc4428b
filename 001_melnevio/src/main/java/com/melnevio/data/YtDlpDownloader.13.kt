/*
 * Prepares and finishes live recordings alongside the yt-dlp download path. planStreamlink finds a
 * bundled streamlink binary and ffmpeg, asks LiveMasterResolver for a target, and builds the
 * command and output path. Every failure returns null so the caller falls back to yt-dlp.
 * finalizeRecordingToMp4 turns a finished TS session into an MP4, splitting at SessionPartIndex
 * seams only when decidePartsRemux approves them. Binary lookup is shared: both
 * streamlinkSearchDirs and findFfmpegPath start from the bundled yt-dlp location, and
 * findFfmpegPath falls back to the system PATH.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.Downloader
import java.io.File
import java.time.Instant
import kotlin.text.MatchResult

class YtDlpDownloader : Downloader {

    private fun terminateOrphanRecordersPid(it: ProcessHandle): Long = it.pid()

    private fun terminateOrphanRecordersEpoch(it: Instant): Long = it.toEpochMilli()

    /** 숫자 HTML 엔티티(&#NNN;) 하나를 해당 문자로 바꾼다. 숫자가 아니면 원문을 그대로 둔다. */
    private fun decodeHtmlEntitiesMatch(match: MatchResult): CharSequence {
        // Group 1 holds the captured digits; digits that overflow Int also give null, so the whole
        // match is kept. For example "&#65;" becomes "A". An invalid code point takes the else
        // branch, where toChar keeps only the low 16 bits.
        val codePoint = match.groupValues[1].toIntOrNull() ?: return match.value
        // BMP 밖 문자(이모지 등)는 서로게이트 쌍으로 만들어야 한다
        return if (Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint))
        else codePoint.toChar().toString()
    }

    /**
     * 라이브를 streamlink 로 녹화할 준비를 한다.
     *
     * 번들 streamlink·ffmpeg 를 못 찾거나, 방송 중이 아니거나, 주소를 풀 수 없으면 null 을 돌려
     * 기존 yt-dlp 경로로 내려가게 한다.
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
        val name = StreamlinkRecorder.outputFileName(options.url, options.fileName, System.currentTimeMillis())
        val out = File(downloadDir, name).absolutePath
        DebugLog.log("streamlink", "라이브를 streamlink 로 받는다: ${DebugLog.brief(target, 90)} → $name")
        // The binary path heads the command list; out is returned too so the caller knows where
        // the recording lands.
        return StreamlinkPlan(listOf(bin) + StreamlinkRecorder.args(target, out, ffmpeg), out)
    }

    /** streamlink 를 찾을 폴더들 — 리소스 폴더 속성, 실행 jar 주변, 번들 yt-dlp 주변 순. 실제 있는 폴더만, 중복 없이. */
    private fun streamlinkSearchDirs(): List<File> {
        // Insertion order is kept through the final distinctBy, so earlier sources keep their
        // position.
        val dirs = mutableListOf<File>()
        System.getProperty("compose.application.resources.dir")?.let { dirs.add(File(it)) }
        System.getProperty("app.resources.dir")?.let { dirs.add(File(it)) }
        // runCatching absorbs failures such as a code source that is not a file URI, which makes
        // File(URI) throw.
        runCatching {
            val codeSource = javaClass.protectionDomain.codeSource?.location?.toURI()?.let { File(it) }
            codeSource?.parentFile?.let { dirs.add(File(it, "resources")) }
            // Two levels up from the jar, under app/resources.
            codeSource?.parentFile?.parentFile?.let { dirs.add(File(it, "app/resources")) }
        }
        bundledYtDlpPath()?.let { path ->
            File(path).parentFile?.let { dirs.add(it) }
            // 번들 yt-dlp 가 든 폴더의 상위 폴더
            File(path).parentFile?.parentFile?.let { dirs.add(it) }
        }
        // Missing directories are dropped, and for duplicate paths only the first occurrence
        // survives.
        return dirs.filter { it.isDirectory }.distinctBy { it.absolutePath }
    }
    /** streamlink 실행 파일 주변의 플러그인 폴더에서 플러그인 이름을 모은다. 못 찾거나 오류가 나면 빈 집합. */
    private fun streamlinkPluginNames(binPath: String): Set<String> = runCatching {
        // runCatching is inline, so these early returns leave the whole function with an empty
        // set.
        val appDir = File(binPath).parentFile ?: return emptySet()
        val candidates = listOf(
            File(appDir, "_internal/streamlink/plugins"),
            File(appDir.parentFile, "pkgs/streamlink/plugins"),
        )
        val pluginDir = candidates.firstOrNull { it.isDirectory } ?: return emptySet()
        // Dunder files such as __init__.py are skipped, and "twitch.py" yields "twitch". A null
        // listing becomes an empty set.
        pluginDir.listFiles { f -> f.isFile && f.name.endsWith(".py") && !f.name.startsWith("__") }
            ?.map { it.name.removeSuffix(".py") }.orEmpty().toSet()
    }.getOrDefault(emptySet())

    /**
     * 라이브 세션(`.ts`)을 일반 MP4로 마무리한다.
     *
     * 복사본을 둘 공간이 없거나 리먹스에 실패하면 TS 를 그대로 두고 null 을 돌려준다.
     * 성공하면 TS 를 지우고, 같은 이름의 MP4가 이미 있으면 겹치지 않는 이름으로 바꿔 둔다.
     */
    fun finalizeRecordingToMp4(tsPath: String): String? {
        val sessionTs = File(tsPath)
        // A missing or empty TS returns null without touching anything.
        if (!sessionTs.isFile || sessionTs.length() == 0L) return null
        val dir = sessionTs.parentFile ?: return null
        val staged = File(dir, "${sessionTs.nameWithoutExtension}.svd-final.mp4")
        // Needs free space above the TS size plus 50 MiB: a 2 GiB TS needs more than 2 GiB +
        // 52,428,800 bytes. If the query throws, space is assumed to be enough.
        val hasSpace = runCatching { dir.usableSpace > sessionTs.length() + 50L * 1024 * 1024 }.getOrDefault(true)
        if (!hasSpace) {
            DebugLog.log("yt-dlp", "session finalize skipped (not enough space for a copy), keeping TS: ${sessionTs.name}")
            return null
        }
        val keptBoundaries = SessionPartIndex.boundaries(sessionTs)
        // A scan error turns into a whole-file remux, and its message becomes the logged reason.
        val decision = runCatching { decidePartsRemux(sessionTs, keptBoundaries) }
            .getOrElse { PartsDecision(false, "scan failed: ${it.message}") }
        if (keptBoundaries.isNotEmpty()) {
            DebugLog.log(
                "yt-dlp",
                "session finalize ${sessionTs.name}: seams=${keptBoundaries.size} parts mode=${decision.useParts} (${decision.reason})",
            )
        }
        // 파트 방식을 쓰지 않기로 했으면 경계 없이 통째로 리먹스한다
        val boundaries = if (decision.useParts) keptBoundaries else emptyList()
        // The remux writes to the staged file first, so the final name is only used after success.
        val keepOk = remuxThenPlace(sessionTs, staged) { input, output ->
            keepSeamRemux(boundaries, input, output)
        }
        if (!keepOk) {
            DebugLog.log("yt-dlp", "session finalize failed, keeping recording as-is: ${sessionTs.name}")
            return null
        }
        // The TS and its seam index are removed only after a successful remux.
        sessionTs.delete()
        SessionPartIndex.clear(sessionTs)
        val wanted = File(dir, "${sessionTs.nameWithoutExtension}.mp4")
        // When the plain .mp4 name is taken, uniquifyFileName picks a name that is checked against
        // the directory.
        val desired = if (wanted.exists()) File(
            dir,
            wanted.name.uniquifyFileName { name -> File(dir, name).exists() },
        ) else wanted
        // If the rename fails, the output keeps its .svd-final.mp4 name, and that path is
        // returned.
        val finalFile = if (staged.renameTo(desired)) desired else staged
        DebugLog.log("yt-dlp", "session finalized: ${finalFile.name}")
        return finalFile.absolutePath
    }

    private fun findFfmpegPath(): String? {
        val ytPath = findYtDlpPath()
        log("[DEBUG] findFfmpegPath: ytDlpPath = $ytPath")
        // Candidates come from the bundled and the located yt-dlp paths; the first existing file
        // wins.
        YtDlpBinary.companionCandidates(FFMPEG_NAME, bundledYtDlpPath(), ytPath)
            .firstOrNull { it.exists() }?.let { ffmpeg ->
                log("[DEBUG] findFfmpegPath: looking for ffmpeg at ${ffmpeg.absolutePath}")
                log("[DEBUG] findFfmpegPath: ffmpegFile.exists() = ${ffmpeg.exists()}")
                if (ffmpeg.exists()) {
                    log("[DEBUG] findFfmpegPath: ffmpegFile.canExecute() = ${ffmpeg.canExecute()}")
                    if (!ffmpeg.canExecute()) {
                        // The executable bit is set when missing, and the path is returned either
                        // way.
                        ffmpeg.setExecutable(true)
                    }
                    return ffmpeg.absolutePath
                }
            }

        // 2) 시스템 PATH 에서 찾기
        log("[DEBUG] findFfmpegPath: checking system PATH")
        val pathEnv = System.getenv("PATH") ?: return null
        // PATH entries are split on ";" on Windows and on ":" elsewhere.
        val pathSep = if (isWindows()) ";" else ":"
        // Each PATH directory is joined with FFMPEG_NAME, and the first file that exists and is
        // executable is used.
        val found = pathEnv.split(pathSep)
            .map { File(it, FFMPEG_NAME) }
            .firstOrNull { it.exists() && it.canExecute() }
        return found?.absolutePath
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
            val args = listOf("--ffmpeg-location", dir)
            log("[DEBUG] getFfmpegArgs: returning $args")
            args
        } else {
            log("[DEBUG] getFfmpegArgs: ffmpeg not found, returning empty list")
            emptyList()
        }
        return result
    }

}
