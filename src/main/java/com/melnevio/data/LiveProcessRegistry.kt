package com.melnevio.data

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the child processes this application owns in a JSON file, so that
 * entries left behind by a previous run can be reconciled on the next launch.
 */
class LiveProcessRegistry(
    private val baseDir: File = defaultAppSupportDir(),
) {
    /**
     * Resolved on every access from baseDir, so the path always follows the constructor argument.
     */
    private val file: File get() = File(baseDir, "live-processes.json")
    /**
     * Unknown keys are skipped so files with extra fields still load instead of being discarded as
     * unreadable.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun add(entry: RecordedProcess) {
        // Replaces any existing entry with the same PID, so a reused PID never appears twice.
        save(load().filterNot { it.pid == entry.pid } + entry)
    }

    @Synchronized
    fun remove(pid: Long) {
        save(load().filterNot { it.pid == pid })
    }

    @Synchronized
    fun removeAll(pids: Collection<Long>) {
        save(load().filterNot { it.pid in pids })
    }

    @Synchronized
    fun clear() {
        save(emptyList())
    }

    @Synchronized
    fun load(): List<RecordedProcess> = try {
        if (!file.exists()) emptyList()
        else json.decodeFromString<List<RecordedProcess>>(file.readText())
    } catch (_: Exception) {
        // An unreadable registry is treated as empty.
        emptyList()
    }

    /**
     * Not synchronized itself; callers hold the lock so the load-modify-save cycle cannot
     * interleave.
     */
    private fun save(entries: List<RecordedProcess>) {
        try {
            // Creates the directory on first write; a failure here falls through to the ignored
            // write error.
            baseDir.mkdirs()
            file.writeText(json.encodeToString(entries))
        } catch (_: Exception) {
            // Write failures are ignored.
        }
    }

    companion object {
        fun defaultAppSupportDir(): File {
            val os = System.getProperty("os.name").lowercase()
            return if (os.contains("windows")) {
                // Falls back to the home directory when APPDATA is unset.
                File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SVD")
            } else {
                // Every non-Windows system gets this path.
                File(System.getProperty("user.home"), "Library/Application Support/SVD")
            }
        }
    }
}
