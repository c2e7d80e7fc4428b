package com.melnevio.version

import com.melnevio.data.DebugLog
import java.io.File
import java.nio.file.Files

object WindowsUpdateInstall {
    /**
     * Case-insensitive substring match, so "Windows 11" and "windows server" both count.
     */
    fun isWindows(os: String = System.getProperty("os.name").orEmpty()): Boolean =
        os.lowercase().contains("windows")

    sealed interface Result {
        /** Helper launched; the caller must now quit the app so the installer can replace files. */
        data object ReadyToQuit : Result
        data class Unavailable(val reason: String) : Result
    }

    /** The running installed executable, or null when not running from a packaged install. */
    fun currentExe(): File? =
        (System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse(null))
            // Unpackaged, the command is the Java runtime itself, which is no installed app.
            ?.let(::File)?.takeIf { it.isFile && it.nameWithoutExtension.lowercase() !in setOf("java", "javaw") }

    /**
     * Writes the helper script and launches it, but does NOT quit: the caller must quit the app so
     * the installer can replace the running files ([Result.ReadyToQuit]).
     */
    fun prepare(
        msi: File,
        exe: File? = currentExe(),
        waitForPid: Long = ProcessHandle.current().pid(),
        os: String = System.getProperty("os.name").orEmpty(),
    ): Result {
        if (!isWindows(os)) return Result.Unavailable("not Windows")
        // Only .msi files are accepted because the script hands the file to msiexec /i.
        if (!msi.name.endsWith(".msi", ignoreCase = true)) return Result.Unavailable("not an msi: ${msi.name}")
        if (!msi.isFile) return Result.Unavailable("installer missing: ${msi.absolutePath}")
        // The install directory is the executable's parent, so with no executable there is nothing
        // to update in place.
        val installDir = exe?.parentFile ?: return Result.Unavailable("not running from an installed app")

        // The temp directory is kept on success because the script still runs after this process
        // exits.
        val workDir = Files.createTempDirectory("svd-update").toFile()
        val script = File(workDir, "install.ps1")
            .apply { writeText(buildWindowsUpdateScript(waitForPid, msi, installDir, exe)) }

        // start() does not wait, since the script must outlive this process and waits on its pid
        // instead.
        return try {
            // -WindowStyle Hidden keeps the helper's console window hidden.
            ProcessBuilder(
                "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-File", script.absolutePath,
            ).start()
            DebugLog.log("update", "windows installer scheduled: ${script.absolutePath}")
            Result.ReadyToQuit
        } catch (e: Exception) {
            workDir.deleteRecursively() // helper never started — don't strand the script on disk
            Result.Unavailable("failed to start installer script: ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
