/*
 * Turns yt-dlp console output into DownloadState values and finds the yt-dlp executable, its
 * companion deno runtime and ffmpeg on the local machine. parseLine sends each output line either
 * to live-stream matching or to percentage parsing, depending on its isLive flag. findYtDlpPath
 * tries locations in a fixed order: a bundled binary located by getResourceYtDlpPath, then the
 * PATH scan, then per-OS install folders. findDenoPath builds on that result to find deno, and
 * getJsRuntimeArgs turns it into command-line arguments. getDebugInfo reports the same system
 * properties and folders that the lookup reads.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import java.io.File

class YtDlpDownloader : Downloader {

    private fun parseLine(
        line: String,
        detectedFileName: String? = null,
        isLive: Boolean = false
    ): DownloadState? {
        // Branch order matters: the live branch comes first, so while isLive is true every
        // "[download]" line is handled there and never reaches percentage parsing, even if it
        // contains "%".
        return when {
            // LIVE mode - look for [download] lines
            isLive && line.contains("[download]") -> {
                // First try: format with speed
                // "[download] Downloading: 268.43KiB at 710.97KiB/s (00:00:00)"
                val liveProgress = parseLiveProgress(line)
                // Live streams have no known total, so progress stays 0 and the true flag marks
                // the state as live; only the speed-bearing form carries elapsed seconds.
                if (liveProgress != null) {
                    val speed = liveProgress.speed ?: ""
                    DownloadState.Downloading(0f, speed, "", detectedFileName, true, liveProgress.elapsedSeconds)
                }
                // Second try: format without speed
                // "[download] Downloading: 4.59MiB (00:00:00)"
                else if (isLiveProgressLine(line)) {
                    DownloadState.Downloading(0f, "", "", detectedFileName, true, null)
                }
                // Third try: LIVE started (Destination lines)
                else if (line.contains("Destination:")) {
                    // Elapsed is set to 0 rather than null, so a Destination line marks the start
                    // of live recording.
                    DownloadState.Downloading(0f, "", "", detectedFileName, true, 0)
                } else {
                    null
                }
            }
            // Standard mode - parse percentage
            line.contains("[download]") && line.contains("%") -> {
                // Any "[download]" line containing "%" ends here, so it gives either a progress
                // state or null.
                parseDownloadProgress(line, detectedFileName)
            }
            line.contains("[Merger]") || line.contains("[ffmpeg]") -> {
                // Merge or ffmpeg post-processing has no parsed percentage, so the conversion is
                // always reported at 0.
                DownloadState.Converting(0f)
            }
            line.contains("Destination:") -> {
                // The path after "Destination:" is extracted and then dropped by let, so in
                // standard mode this branch always yields null.
                line.substringAfter("Destination:").trim().let { null }
            }
            line.contains("has already been downloaded") -> {
                // For "[download] /x/a.mp4 has already been downloaded", the text before " has
                // already" is cut after its last "]" and trimmed, giving "/x/a.mp4".
                val path = line.substringBefore(" has already").substringAfterLast("]").trim()
                DownloadState.Completed(path)
            }
            line.contains("[download] 100%") -> {
                DownloadState.Downloading(100f, "", "", detectedFileName, false)
            }
            else -> null
        }
    }

    private fun parseDownloadProgress(line: String, detectedFileName: String? = null): DownloadState? {
        // For "[download]  45.3% of 10.00MiB at 1.20MiB/s ETA 00:07" the three regexes yield
        // progress 45.3, speed "1.20MiB/s" and eta "00:07".
        val progressRegex = Regex("\\[download\\]\\s+(\\d+\\.?\\d*)%")
        val speedRegex = Regex("at\\s+([\\d.]+\\w+/s)")
        val etaRegex = Regex("ETA\\s+(\\d+:\\d+(?::\\d+)?)")

        val progressMatch = progressRegex.find(line)
        val speedMatch = speedRegex.find(line)
        val etaMatch = etaRegex.find(line)

        if (progressMatch != null) {
            // A percentage that fails float conversion drops the whole line instead of reporting a
            // partial state.
            val progress = progressMatch.groupValues[1].toFloatOrNull() ?: return null
            // A missing speed or ETA becomes an empty string, never null.
            val speed = speedMatch?.groupValues?.get(1) ?: ""
            val eta = etaMatch?.groupValues?.get(1) ?: ""
            return DownloadState.Downloading(progress, speed, eta, detectedFileName, false)
        }
        return null
    }

    /**
     * Returns the path of the bundled yt-dlp binary if that file exists.
     */
    fun bundledYtDlpPath(): String? {
        // The existence check makes a resolved resource path that points to a missing file count
        // as not bundled.
        return getResourceYtDlpPath()?.takeIf { java.io.File(it).exists() }
    }

    internal fun findYtDlpPath(): String? =
        YtDlpBinary.resolve(bundledYtDlpPath())
            ?: findInSystemPath()
            ?: if (isWindows()) {
                // An unset environment variable turns into the text "null" at the start of that
                // candidate, so the candidate fails the exists check.
                listOf(
                    System.getenv("LOCALAPPDATA") + "\\yt-dlp\\yt-dlp.exe",
                    System.getenv("APPDATA") + "\\yt-dlp\\yt-dlp.exe",
                    "C:\\yt-dlp\\yt-dlp.exe"
                )
            } else {
                listOf(
                    "/usr/local/bin/yt-dlp",
                    "/opt/homebrew/bin/yt-dlp",
                    "${System.getProperty("user.home")}/.local/bin/yt-dlp"
                )
            }.firstOrNull { File(it).exists() }

    fun getDebugInfo(): String {
        return buildString {
            appendLine("=== yt-dlp Path Debug Info ===")
            appendLine("OS: ${System.getProperty("os.name")}")
            appendLine("compose.application.resources.dir: ${System.getProperty("compose.application.resources.dir")}")
            appendLine("jpackage.app-path: ${System.getProperty("jpackage.app-path")}")
            appendLine("user.dir: ${System.getProperty("user.dir")}")
            appendLine("ProgramFiles: ${System.getenv("ProgramFiles")}")

            try {
                // The same JAR-relative resources folder that getResourceYtDlpPath checks second
                // is listed here, so a failed lookup can be compared against the real folder
                // contents.
                val jarLocation = this@YtDlpDownloader.javaClass.protectionDomain.codeSource?.location?.toURI()
                appendLine("JAR location: $jarLocation")
                if (jarLocation != null) {
                    val jarDir = File(jarLocation).parentFile
                    appendLine("JAR dir: ${jarDir.absolutePath}")
                    val resourcesDir = File(jarDir, "resources")
                    appendLine("Resources dir exists: ${resourcesDir.exists()}")
                    if (resourcesDir.exists()) {
                        appendLine("Resources contents: ${resourcesDir.listFiles()?.map { it.name }}")
                    }
                }
            } catch (e: Exception) {
                appendLine("JAR location error: ${e.message}")
            }

            // This runs the full lookup chain, so the report ends with the path the downloader
            // would actually use.
            appendLine("Found yt-dlp path: ${findYtDlpPath()}")
        }
    }

    private fun getResourceYtDlpPath(): String? {
        val binaryName = if (isWindows()) "yt-dlp.exe" else "yt-dlp"
        // Each method below returns the first hit from findInDir; both names are derived from the
        // OS-name property on every call.
        val subDir = if (isWindows()) "windows" else if (isMacOS()) "macos" else "linux"

        // Method 1
        val desktopAppDir = System.getProperty("compose.application.resources.dir")
        if (desktopAppDir != null) {
            findInDir(File(desktopAppDir))?.let { return it }
        }

        // Method 2
        try {
            // URI conversion or security failures are swallowed, so the lookup falls through to
            // the jpackage method.
            val jarLocation = this::class.java.protectionDomain.codeSource?.location?.toURI()
            if (jarLocation != null) {
                val jarDir = File(jarLocation).parentFile
                findInDir(File(jarDir, "resources"))?.let { return it }
                // Checks next to the JAR, then app/resources and resources one level up, covering
                // packaged layouts where the JAR is not beside the resources.
                jarDir.parentFile?.let { parentDir ->
                    findInDir(File(parentDir, "app/resources"))?.let { return it }
                    findInDir(File(parentDir, "resources"))?.let { return it }
                }
            }
        } catch (_: Exception) {
        }

        // Method 3
        val appPath = System.getProperty("jpackage.app-path")
        if (appPath != null) {
            val parentDir = File(appPath).parentFile
            findInDir(File(parentDir, "app/resources"))?.let { return it }
            // The grandparent is also tried because the launcher may sit one folder deeper than
            // the app folder.
            parentDir?.parentFile?.let { grandParent ->
                findInDir(File(grandParent, "app/resources"))?.let { return it }
            }
        }

        // Method 4
        if (isWindows()) {
            // Windows-only fallbacks: the working directory first, then fixed SVD folders under
            // both Program Files roots.
            val userDir = System.getProperty("user.dir")
            if (userDir != null) {
                findInDir(File(userDir, "app/resources"))?.let { return it }
                findInDir(File(userDir, "resources"))?.let { return it }
            }
            System.getenv("ProgramFiles")?.let { programFiles ->
                findInDir(File("$programFiles\\SVD\\app\\resources"))?.let { return it }
            }
            System.getenv("ProgramFiles(x86)")?.let { programFilesX86 ->
                findInDir(File("$programFilesX86\\SVD\\app\\resources"))?.let { return it }
            }
        }

        // Method 5
        val devResourceDir = System.getProperty("app.resources.dir")
        if (devResourceDir != null) {
            findInDir(File(devResourceDir))?.let { return it }
        }

        return null
    }

    // platform detection

    private fun isMacOS(): Boolean = System.getProperty("os.name").lowercase().contains("mac")

    /**
     * Every non-Windows OS, Linux included, gets the macOS choice.
     */
    internal fun defaultCookieBrowser(): String =
        if (isWindows()) "edge" else detectMacOSBrowser()

    /**
     * Returns the browser whose cookies are used on macOS.
     */
    private fun detectMacOSBrowser(): String {
        return "safari"
    }

    // binary lookup

    private fun findInSystemPath(): String? {
        // Without PATH the scan returns null and findYtDlpPath moves on to its fixed install
        // folders.
        val pathEnv = System.getenv("PATH") ?: return null
        val separator = if (isWindows()) ";" else ":"
        val executable = if (isWindows()) "yt-dlp.exe" else "yt-dlp"

        for (dir in pathEnv.split(separator)) {
            val file = File(dir, executable)
            // A file that exists but is not executable is skipped, so the scan continues to later
            // PATH entries.
            if (file.exists() && file.canExecute()) {
                return file.absolutePath
            }
        }
        return null
    }

    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("windows")

    private fun findDenoPath(): String? {
        // Deno is looked up only after yt-dlp is resolved, because the companion candidates are
        // built from the bundled and resolved yt-dlp paths.
        val ytDlpPath = findYtDlpPath()
        log("[DEBUG] findDenoPath: ytDlpPath = $ytDlpPath")
        val denoFile = YtDlpBinary.companionCandidates(DENO_NAME, bundledYtDlpPath(), ytDlpPath)
            .firstOrNull { it.exists() }

        if (denoFile != null) {
            log("[DEBUG] findDenoPath: looking for deno at ${denoFile.absolutePath}")
            log("[DEBUG] findDenoPath: denoFile.exists() = ${denoFile.exists()}")
            if (denoFile.exists()) {
                log("[DEBUG] findDenoPath: denoFile.canExecute() = ${denoFile.canExecute()}")
                if (!denoFile.canExecute()) {
                    // A bundled deno lacking the execute bit is made executable before its path is
                    // returned; the setExecutable result is not checked.
                    denoFile.setExecutable(true)
                }
                return denoFile.absolutePath
            }
        }
        log("[DEBUG] findDenoPath: checking system PATH")

        // The PATH fallback accepts only files that are already executable, unlike the companion
        // path above.
        val pathEnv = System.getenv("PATH") ?: return null
        val separator = if (isWindows()) ";" else ":"

        for (dir in pathEnv.split(separator)) {
            val file = File(dir, DENO_NAME)
            if (file.exists() && file.canExecute()) {
                return file.absolutePath
            }
        }
        return null
    }

    private fun getJsRuntimeArgs(): List<String> {
        val denoPath = findDenoPath()
        log("[DEBUG] getJsRuntimeArgs: denoPath = $denoPath")
        // With deno found, yt-dlp receives "--js-runtimes deno:<path>"; otherwise no extra
        // arguments are added.
        return if (denoPath != null) {
            val args = listOf("--js-runtimes", "deno:$denoPath")
            log("[DEBUG] getJsRuntimeArgs: returning $args")
            args
        } else {
            log("[DEBUG] getJsRuntimeArgs: deno not found, returning empty list")
            emptyList()
        }
    }

    /**
     * Exposes the private ffmpeg lookup to callers outside this class.
     */
    fun ffmpegPathOrNull(): String? {
        return findFfmpegPath()
    }
}
