/*
 * Decides whether a live stream is recorded by a bundled streamlink or left to the existing route,
 * and turns a finished session's TS recording into an MP4 in the same folder. planStreamlink needs
 * three things: a binary found in streamlinkSearchDirs, an ffmpeg from findFfmpegPath, and a
 * target URL from LiveMasterResolver, which is given the plugin names read from the bundle. If any
 * of them is missing, it returns null. finalizeRecordingToMp4 checks the file and free space,
 * reads seams from SessionPartIndex, and remuxes into a staged file. Only then does it delete the
 * TS, clear the index and rename the result to a free .mp4 name.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.Downloader
import java.io.File

// This file holds one part of the YtDlpDownloader class: the streamlink planning, the
// search for bundled binaries and plugins, the session finalizing to MP4, and a few
// small helpers. The other parts of the class are not shown here.
//
// Members from other parts that this code uses:
//   fun bundledYtDlpPath(): String?
//   fun findYtDlpPath(): String?
//   private fun isWindows(): Boolean
//   private fun finalizeRemuxAllowed(owner: YtDlpDownloader, boundaries: List<File>, input: File, output: File): Boolean
//   private fun uniqueNameTaken(dir: File, name: String): Boolean
//   companion object
//   private class StreamlinkPlan
class YtDlpDownloader : Downloader {
    /**
     * 라이브를 streamlink 가 받도록 계획한다. 바이너리·ffmpeg·대상 주소를 다 갖췄을 때만 plan 을
     * 돌려주고, 하나라도 못 갖추면 null — 호출부가 기존 경로로 떨어지게 한다. 마스터 m3u8 이냐
     * 페이지 url 이냐의 분기는 [LiveMasterResolver] 가 한다.
     */
    private fun planStreamlink(options: DownloadOptions, downloadDir: File): StreamlinkPlan? {
        val bin = StreamlinkRecorder.findBinary(streamlinkSearchDirs())
            ?: run {
                DebugLog.log("streamlink", "번들에서 못 찾음(찾아본 곳: ${streamlinkSearchDirs().joinToString { it.name }}) — 기존 경로")
                return null
            }
        val ffmpeg = findFfmpegPath()
            ?: run {
                DebugLog.log("streamlink", "번들 ffmpeg 없음 — streamlink 대신 기존 경로")
                return null
            }
        // Master and UsePageUrl both produce a URL that is handed to streamlink unchanged. NotLive
        // and Unsupported log a reason and return null.
        val target = when (val resolution = LiveMasterResolver.resolve(options.url, streamlinkPluginNames(bin))) {
            is LiveMasterResolver.Resolution.Master -> resolution.url
            is LiveMasterResolver.Resolution.UsePageUrl -> resolution.url
            is LiveMasterResolver.Resolution.NotLive -> {
                DebugLog.log("streamlink", "방송 중이 아님(${resolution.status}) — 기존 경로에 맡김")
                return null
            }
            LiveMasterResolver.Resolution.Unsupported -> {
                // The message depends only on whether a room slug can be parsed from the URL: with
                // a slug the master fetch is blamed, without one the lack of a plugin or resolver
                // is.
                val why = if (LiveMasterResolver.chaturbateRoomSlug(options.url) != null) "마스터 주소를 못 받음(요청 실패 또는 응답에 주소 없음)" else "주소를 못 품(플러그인·해석기 둘 다 없음)"
                DebugLog.log("streamlink", "$why — 기존 경로")
                return null
            }
        }
        // 출력 이름은 한 번만 정해 파일 경로와 로그에 함께 쓴다.
        val name = StreamlinkRecorder.outputFileName(options.url, options.fileName, System.currentTimeMillis())
        val out = File(downloadDir, name).absolutePath
        DebugLog.log("streamlink", "라이브를 streamlink 로 받는다: ${DebugLog.brief(target, 90)} → $name")
        // The command line starts with the binary path, followed by the recorder arguments. The
        // plan also keeps the absolute output path.
        return StreamlinkPlan(listOf(bin) + StreamlinkRecorder.args(target, out, ffmpeg), out)
    }

    /**
     * streamlink 를 찾아보는 디렉터리들: 리소스 디렉터리 속성들, 실행 jar 옆의 `resources` 와 한 단계
     * 위의 `app/resources`, 그리고 [bundledYtDlpPath] 의 디렉터리와 그 위. 존재하는 디렉터리만 중복
     * 없이 돌려준다.
     */
    private fun streamlinkSearchDirs(): List<File> {
        val dirs = mutableListOf<File>()
        // distinctBy keeps the first occurrence, so the list keeps this order: properties,
        // jar-relative dirs, then yt-dlp-relative dirs.
        System.getProperty("compose.application.resources.dir")?.let { dirs += File(it) }
        System.getProperty("app.resources.dir")?.let { dirs += File(it) }
        runCatching {
            // A null codeSource skips the jar-relative entries. Exceptions from toURI or File are
            // swallowed by runCatching.
            val jar = File(javaClass.protectionDomain.codeSource?.location?.toURI() ?: return@runCatching)
            jar.parentFile?.let { dirs += File(it, "resources") }
            jar.parentFile?.parentFile?.let { dirs += File(it, "app/resources") }
        }
        bundledYtDlpPath()?.let { yt ->
            File(yt).parentFile?.let { dirs += it }
            File(yt).parentFile?.parentFile?.let { dirs += it }
        }
        // Paths that do not exist or are plain files are dropped here.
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
                "source=${ts.length() / 1024 / 1024}MB (needs source + 2GB)")
            SessionPartIndex.clear(ts)
            return null
        }
        // 세션 파트 경계(seam)를 읽는다.
        val partBoundaries = SessionPartIndex.boundaries(ts)
        // 파트 경계를 살려 묶을지 스캔으로 정한다 — 스캔이 실패하면 파트 없이 묶는다.
        val decideStarted = System.currentTimeMillis()
        // An exception from the scan becomes a no-parts decision, with the message kept as the
        // reason.
        val decision = runCatching { decidePartsRemux(ts, partBoundaries) }
            .getOrElse { PartsDecision(false, "scan failed: ${it.message}") }
        // The decision is logged only when the recording has seams.
        if (partBoundaries.isNotEmpty()) {
            DebugLog.log("yt-dlp", "session finalize ${ts.name}: seams=${partBoundaries.size} parts mode=${decision.useParts} (${decision.reason}) decided in ${(System.currentTimeMillis() - decideStarted) / 1000}s")
        }
        val useParts = decision.useParts
        // The lambda passes the seams only in parts mode; otherwise it passes an empty list. On
        // failure the TS is kept, and during shutdown the part index is also left in place.
        if (!remuxThenPlace(ts, staged) { input, output -> finalizeRemuxAllowed(this, if (useParts) partBoundaries else emptyList(), input, output) }) {
            DebugLog.log("yt-dlp", "session finalize failed, keeping recording as-is: ${ts.name}")
            if (!isShuttingDown()) SessionPartIndex.clear(ts)
            return null
        }
        // The source TS is deleted only after remuxThenPlace reports success.
        ts.delete()
        SessionPartIndex.clear(ts)
        val mp4 = File(dir, ts.nameWithoutExtension + ".mp4")
        // If `rec.mp4` already exists, uniquifyFileName picks another name, rejecting candidates
        // for which uniqueNameTaken is true.
        val target = if (mp4.exists()) File(dir, uniquifyFileName(mp4.name) { uniqueNameTaken(dir, it) }) else mp4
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

    /** ffmpeg 위치를 지정하는 yt-dlp 옵션을 반환한다. */
    private fun getFfmpegArgs(): List<String> {
        val ffmpegPath = findFfmpegPath()
        log("[DEBUG] getFfmpegArgs: ffmpegPath = $ffmpegPath")
        return if (ffmpegPath != null) {
            // ffmpeg가 있는 디렉터리를 yt-dlp에 전달한다.
            val ffmpegDir = File(ffmpegPath).parentFile.absolutePath
            // `--ffmpeg-location` is given the directory rather than the executable itself.
            val args = listOf("--ffmpeg-location", ffmpegDir)
            log("[DEBUG] getFfmpegArgs: returning $args")
            args
        } else {
            log("[DEBUG] getFfmpegArgs: ffmpeg not found, returning empty list")
            // Without ffmpeg, no option is added and yt-dlp is run with its default lookup.
            emptyList()
        }
    }
}
