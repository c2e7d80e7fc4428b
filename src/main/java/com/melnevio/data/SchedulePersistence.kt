/*
 * Saves and loads the list of scheduled recordings as a JSON array in scheduled.json under a
 * per-user app directory. On save, each ScheduledRecording is copied into the private serializable
 * PersistedSchedule, with its status stored as the lowercase enum name, and the text is handed to
 * AtomicFileStore together with the same decode function used for reading. Load runs the same path
 * in reverse. Both calls swallow every exception, so a failed save writes nothing and a failed
 * load returns an empty list.
 */
package com.melnevio.data

import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SchedulePersistence {
    /**
     * Every field has a default, so entries missing keys still decode, and a missing status
     * becomes FAILED through toStatus.
     */
    @Serializable
    private data class PersistedSchedule(
        val id: String = "",
        val url: String = "",
        val title: String? = null,
        val referer: String? = null,
        val browser: String? = null,
        val startAtEpochMs: Long = 0L,
        val stopAtEpochMs: Long? = null,
        val status: String = "failed",
        val createdAtEpochMs: Long = 0L,
        val linkedDownloadId: String? = null,
        val retryCount: Int = 0,
        val lastAttemptAtEpochMs: Long? = null,
        val recordingObserved: Boolean = false,
        val failReason: String? = null,
        val trialRecorded: Boolean = false
    )

    /**
     * ignoreUnknownKeys lets a file with extra fields still load, and encodeDefaults writes every
     * field even when it equals its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Creates the base directory as a side effect, even when only loading.
     */
    internal fun storeFile(baseDirOverride: File? = null): File {
        val base = baseDirOverride ?: defaultBaseDir()
        if (!base.exists()) base.mkdirs()
        return File(base, "scheduled.json")
    }

    private fun defaultBaseDir(): File {
        // Any OS name without "windows", Linux included, gets the Library/Application Support path
        // under user.home.
        val os = System.getProperty("os.name").lowercase()
        return if (os.contains("windows")) {
            val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
            File(appData, "SVD")
        } else {
            File(System.getProperty("user.home"), "Library/Application Support/SVD")
        }
    }

    /**
     * Expects a top-level JSON array of schedule objects.
     */
    private fun decode(text: String): List<PersistedSchedule> = json.decodeFromString(text)

    fun save(items: List<ScheduledRecording>, baseDirOverride: File? = null) {
        try {
            // Any exception from mapping, encoding or writing is dropped here, so callers get no
            // sign that a save failed.
            AtomicFileStore.write(storeFile(baseDirOverride), json.encodeToString(items.map { it.toPersisted() }), ::decode)
        } catch (_: Exception) {
        }
    }

    fun load(baseDirOverride: File? = null): List<ScheduledRecording> {
        return try {
            // A null from read is treated as having no schedules.
            val raw = AtomicFileStore.read(storeFile(baseDirOverride), ::decode)
                ?: emptyList()
            raw.map { it.toDomain() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun ScheduledRecording.toPersisted(): PersistedSchedule {
        return PersistedSchedule(
            id = id,
            url = url,
            title = title,
            referer = referer,
            browser = browser,
            startAtEpochMs = startAtEpochMs,
            stopAtEpochMs = stopAtEpochMs,
            status = status.name.lowercase(),
            createdAtEpochMs = createdAtEpochMs,
            linkedDownloadId = linkedDownloadId,
            retryCount = retryCount,
            lastAttemptAtEpochMs = lastAttemptAtEpochMs,
            recordingObserved = recordingObserved,
            failReason = failReason,
            trialRecorded = trialRecorded
        )
    }

    private fun PersistedSchedule.toDomain(): ScheduledRecording {
        return ScheduledRecording(
            id = id,
            url = url,
            title = title,
            referer = referer,
            browser = browser,
            startAtEpochMs = startAtEpochMs,
            stopAtEpochMs = stopAtEpochMs,
            status = status.toStatus(),
            createdAtEpochMs = createdAtEpochMs,
            linkedDownloadId = linkedDownloadId,
            retryCount = retryCount,
            lastAttemptAtEpochMs = lastAttemptAtEpochMs,
            recordingObserved = recordingObserved,
            failReason = failReason,
            trialRecorded = trialRecorded
        )
    }

    private fun String.toStatus(): ScheduleStatus {
        // Matching ignores case, so the stored "failed" maps back to FAILED; any unrecognized text
        // also becomes FAILED.
        return ScheduleStatus.entries.firstOrNull { it.name.equals(this, ignoreCase = true) } ?: ScheduleStatus.FAILED
    }
}
