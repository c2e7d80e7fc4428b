package com.melnevio.diagnostics

import com.melnevio.data.DebugLog
import java.awt.Desktop
import java.io.File

/** Открытие папки с логами (родительская папка [DebugLog.path]). */
object LogFolder {

    fun dir(): File = File(DebugLog.path).parentFile

    /** Команда ОС для открытия папки, либо null, если неизвестно (тогда — фолбэк на [Desktop.open]). */
    fun openCommand(dir: File, os: String = System.getProperty("os.name") ?: ""): List<String>? {
        val name = os.lowercase()
        return when {
            // Explorer and open are tried first because Desktop.open is unsupported or unreliable
            // on some setups.
            name.contains("windows") -> listOf("explorer", dir.path)
            name.contains("mac") -> listOf("open", dir.path)
            else -> null
        }
    }

    /** Открывает папку; вернёт false только если открыть нельзя вообще. */
    fun open(): Boolean {
        // The folder is created first so opening never fails just because no log has been written
        // yet.
        val d = dir().apply { mkdirs() }
        openCommand(d)?.let { cmd ->
            try {
                ProcessBuilder(cmd).start()
                DebugLog.log("report", "log folder opened: ${cmd.joinToString(" ")}")
                return true
            } catch (e: Exception) {
                DebugLog.log("report", "log folder command failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return try {
            Desktop.getDesktop().open(d)
            true
        } catch (e: Exception) {
            DebugLog.log("report", "Desktop.open(log folder) failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }
}
