/*
 * Finds the yt-dlp executable and the Deno runtime on disk and turns single lines of yt-dlp
 * console output into Downloading states. yt-dlp is resolved in a fixed order: a bundled copy
 * found by probing resource directories and passed to YtDlpBinary.resolve, then the PATH, then a
 * few usual install locations. Deno is looked for next to yt-dlp and then on the PATH, and
 * getJsRuntimeArgs turns the result into command-line flags. Nothing is cached, so every call
 * probes the filesystem again.
 */
package com.melnevio.data

import androidx.compose.runtime.internal.StabilityInferred
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import java.io.File

@StabilityInferred(parameters = 0)
class YtDlpDownloader : Downloader {

    /**
     * A line only counts if it has a "[download] N%" part. For example, "[download]  45.3% of
     * 10.00MiB at 1.20MiB/s ETA 00:07" gives progress 45.3, which is the printed percentage and
     * not a fraction, speed "1.20MiB/s" and eta "00:07". Any other line gives null.
     */
    private fun parseDownloadProgress(line: String, detectedFileName: String? = null): DownloadState? {
        val progressRegex = """\[download\]\s+(\d+\.?\d*)%""".toRegex()
        // This needs a number followed by a unit ending in "/s", so text such as "at Unknown
        // speed" does not match and speed becomes "".
        val speedRegex = """at\s+([\d.]+\w+/s)""".toRegex()
        // Both mm:ss and h:mm:ss ETAs are accepted.
        val etaRegex = """ETA\s+(\d+:\d+(?::\d+)?)""".toRegex()

        val progressMatch = progressRegex.find(line)
        val speedMatch = speedRegex.find(line)
        val etaMatch = etaRegex.find(line)

        return when {
            progressMatch != null -> {
                val percent = progressMatch.groupValues[1].toFloatOrNull() ?: return null
                val speed = speedMatch?.groupValues?.get(1) ?: ""
                val eta = etaMatch?.groupValues?.get(1) ?: ""
                DownloadState.Downloading(
                    progress = percent,
                    speed = speed,
                    eta = eta,
                    fileName = detectedFileName
                )
            }
            else -> null
        }
    }

    // Resolve the bundled yt-dlp executable, if any, without side effects.
    fun bundledYtDlpPath(): String? =
        getResourceYtDlpPath()?.takeIf { File(it).exists() }

    // Shared yt-dlp resolution through YtDlpBinary, then the system PATH.
    // Fall back to the host's system installs when nothing else is available.
    private fun findYtDlpPath(): String? {
        // A non-null result from YtDlpBinary.resolve beats every source below.
        YtDlpBinary.resolve(bundledYtDlpPath())?.let { return it }

        findInSystemPath()?.let { return it }

        // These fixed locations are only checked for existence, not for the execute permission
        // that the PATH search also requires.
        val commonPaths = if (isWindows()) {
            listOf(
                System.getenv("LOCALAPPDATA") + "\\yt-dlp\\yt-dlp.exe",
                System.getenv("APPDATA") + "\\yt-dlp\\yt-dlp.exe",
                "C:\\yt-dlp\\yt-dlp.exe"
            )
        } else {
            listOf(
                "/usr/local/bin/yt-dlp",
                "/opt/homebrew/bin/yt-dlp",
                System.getProperty("user.home") + "/.local/bin/yt-dlp"
            )
        }

        // This is null when none of the locations exist.
        return commonPaths.firstOrNull { File(it).exists() }
    }
    /**
     * Each line is "label: value", and a property or variable that is not set prints as "null".
     * The last line runs the full yt-dlp resolution, so the report shows the path that would
     * really be used.
     */
    fun getDebugInfo(): String {
        val sb = StringBuilder()
        sb.appendLine("=== yt-dlp Path Debug Info ===")
        sb.appendLine("OS: ${System.getProperty("os.name")}")
        sb.appendLine("compose.application.resources.dir: ${System.getProperty("compose.application.resources.dir")}")
        sb.appendLine("jpackage.app-path: ${System.getProperty("jpackage.app-path")}")
        sb.appendLine("user.dir: ${System.getProperty("user.dir")}")
        sb.appendLine("ProgramFiles: ${System.getenv("ProgramFiles")}")

        try {
            // A null codeSource skips the JAR section, and a URI conversion failure is written
            // into the report instead of being thrown.
            val jarLocation = this::class.java.protectionDomain.codeSource?.location?.toURI()
            sb.appendLine("JAR location: $jarLocation")
            jarLocation?.let {
                val jarDir = File(it).parentFile
                sb.appendLine("JAR dir: ${jarDir.absolutePath}")
                val resourcesDir = File(jarDir, "resources")
                sb.appendLine("Resources dir exists: ${resourcesDir.exists()}")
                if (resourcesDir.exists()) {
                    // listFiles can return null, and that is printed as is.
                    sb.appendLine("Resources contents: ${resourcesDir.listFiles()?.map { it.name }}")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("JAR location error: ${e.message}")
        }

        sb.appendLine("Found yt-dlp path: ${findYtDlpPath()}")
        return sb.toString()
    }

    // Resolve the on-disk path of the bundled yt-dlp by probing the known
    // resource directories in turn.
    private fun getResourceYtDlpPath(): String? {
        // Looks for the yt-dlp executable directly inside the given directory.
        fun findInDir(dir: File): String? {
            // Only existence is checked here.
            val file = File(dir, if (isWindows()) "yt-dlp.exe" else "yt-dlp")
            return if (file.exists()) file.absolutePath else null
        }

        val binaryName = if (isWindows()) "yt-dlp.exe" else "yt-dlp"
        val platform = when {
            isWindows() -> "windows"
            isMacOS() -> "macos"
            else -> "linux"
        }

        // The probes run in this order: the Compose resources dir, then the directories around the
        // JAR, then the jpackage launcher, then the Windows working and Program Files dirs, and
        // last app.resources.dir. The first hit wins.
        val composeResourcesDir = System.getProperty("compose.application.resources.dir")
        if (composeResourcesDir != null) {
            findInDir(File(composeResourcesDir))?.let { return it }
        }

        // Failures while turning the code location into a File are swallowed so that the later
        // probes still run.
        try {
            val jarLocation = this::class.java.protectionDomain.codeSource?.location?.toURI()
            if (jarLocation != null) {
                // For example, a JAR at /opt/svd/lib/app.jar leads to checks of
                // /opt/svd/lib/resources, then /opt/svd/app/resources, then /opt/svd/resources.
                val jarDir = File(jarLocation).parentFile
                val resourcesDir = File(jarDir, "resources")
                findInDir(resourcesDir)?.let { return it }
                jarDir.parentFile?.let { appDir ->
                    findInDir(File(appDir, "app/resources"))?.let { return it }
                    findInDir(File(appDir, "resources"))?.let { return it }
                }
            }
        } catch (e: Exception) {
            // Ignore, try other methods
        }

        // The property is treated as a file path, so its parent directory and that directory's
        // parent are probed.
        System.getProperty("jpackage.app-path")?.let { appPath ->
            val appDir = File(appPath).parentFile
            findInDir(File(appDir, "app/resources"))?.let { return it }
            appDir?.parentFile?.let { appParent ->
                findInDir(File(appParent, "app/resources"))?.let { return it }
            }
        }

        if (isWindows()) {
            System.getProperty("user.dir")?.let { userDir ->
                findInDir(File(userDir, "app/resources"))?.let { return it }
                findInDir(File(userDir, "resources"))?.let { return it }
            }
            System.getenv("ProgramFiles")?.let { pf ->
                findInDir(File("$pf\\SVD\\app\\resources"))?.let { return it }
            }
            System.getenv("ProgramFiles(x86)")?.let { pf86 ->
                findInDir(File("$pf86\\SVD\\app\\resources"))?.let { return it }
            }
        }

        // Development environment: resources dir given by a system property.
        System.getProperty("app.resources.dir")?.let { resourcesDir ->
            findInDir(File(resourcesDir))?.let { return it }
        }

        return null
    }

    /**
     * The check is a case-insensitive substring test on os.name.
     */
    private fun isMacOS(): Boolean = System.getProperty("os.name").lowercase().contains("mac")

    private fun detectMacOSBrowser(): String = "safari"

    // Search PATH for yt-dlp (cross-platform)
    private fun findInSystemPath(): String? {
        // A missing PATH means no result at all.
        val pathEnv = System.getenv("PATH") ?: return null
        val pathSeparator = if (isWindows()) ";" else ":"
        val binaryName = if (isWindows()) "yt-dlp.exe" else "yt-dlp"

        // PATH entries are tried in order, and only a file that exists and can be executed counts.
        return pathEnv.split(pathSeparator)
            .map { File(it, binaryName) }
            .firstOrNull { it.exists() && it.canExecute() }
            ?.absolutePath
    }

    /**
     * This uses the same substring test as isMacOS.
     */
    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("windows")

    // Locate the Deno JS runtime: first among the candidates next to yt-dlp,
    // then on the system PATH. Returns null when no deno is available.
    private fun findDenoPath(): String? {
        // This runs the whole yt-dlp resolution again, because the candidates next to it depend on
        // where yt-dlp was found.
        val ytDlpPath = findYtDlpPath()
        log("[DEBUG] findDenoPath: ytDlpPath = $ytDlpPath")

        // Check near yt-dlp
        val denoFile = YtDlpBinary.companionCandidates(
            DENO_NAME,
            bundledYtDlpPath(),
            ytDlpPath
        ).firstOrNull { it.exists() }

        if (denoFile != null) {
            log("[DEBUG] findDenoPath: looking for deno at ${denoFile.absolutePath}")
            log("[DEBUG] findDenoPath: denoFile.exists() = ${denoFile.exists()}")
            if (denoFile.exists()) {
                log("[DEBUG] findDenoPath: denoFile.canExecute() = ${denoFile.canExecute()}")
                if (!denoFile.canExecute()) {
                    // A bundled copy may lack the execute permission, so the flag is set before
                    // the path is handed back.
                    denoFile.setExecutable(true)
                }
                return denoFile.absolutePath
            }
        }
        // Fallback: check system PATH
        log("[DEBUG] findDenoPath: checking system PATH")
        // The PATH fallback is the same as for yt-dlp, but it uses DENO_NAME as the file name.
        val pathEnv = System.getenv("PATH") ?: return null
        val pathSeparator = if (isWindows()) ";" else ":"
        return pathEnv.split(pathSeparator)
            .map { File(it, DENO_NAME) }
            .firstOrNull { it.exists() && it.canExecute() }
            ?.absolutePath
    }

    // Build yt-dlp --js-runtimes args pointing at Deno (empty when none is
    // found).
    private fun getJsRuntimeArgs(): List<String> {
        val denoPath = findDenoPath()
        log("[DEBUG] getJsRuntimeArgs: denoPath = $denoPath")
        return if (denoPath != null) {
            // For example, "/app/resources/deno" gives ["--js-runtimes",
            // "deno:/app/resources/deno"]. Returning an empty list otherwise lets callers always
            // add the result to their arguments.
            val args = listOf("--js-runtimes", "deno:$denoPath")
            log("[DEBUG] getJsRuntimeArgs: returning $args")
            args
        } else {
            log("[DEBUG] getJsRuntimeArgs: deno not found, returning empty list")
            emptyList()
        }
    }

    fun ffmpegPathOrNull(): String? = findFfmpegPath()
}
