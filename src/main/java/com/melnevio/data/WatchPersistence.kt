/*
 * Converts the in-memory watch list to and from a JSON file in a per-user application folder, and
 * never lets an I/O or parse error escape to the caller. save maps each WatchedChannel to a flat
 * serializable record, encodes the list and hands the text and the decode function to
 * AtomicFileStore. load reads the file back through that same decoder and maps each record to the
 * domain type. Enums are stored as lowercase names and matched case-insensitively when read back,
 * with fallbacks for names that match nothing.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimRecord
import com.melnevio.domain.WatchedChannel
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists the watch list to `watches.json`. */
object WatchPersistence {
    /**
     * ignoreUnknownKeys lets a file with extra fields still load, and encodeDefaults writes every
     * field even when it equals its default, so each saved record lists all keys.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Every field has a default, so a record missing a key still decodes with that default. The
     * domain lastTrim is flattened into three nullable fields here.
     */
    @Serializable
    private data class PersistedWatch(
        val id: String = "",
        val url: String = "",
        val rescanIntervalMs: Long = WATCH_DEFAULT_INTERVAL_MS,
        val maxRetries: Int = WATCH_DEFAULT_RETRIES,
        val status: String = WatchStatus.PAUSED.name.lowercase(),
        val createdAtEpochMs: Long = 0L,
        val linkedDownloadId: String? = null,
        val partCount: Int = 0,
        val missCount: Int = 0,
        val nextCheckAtEpochMs: Long? = null,
        val lastProbe: String? = null,
        val lastCheckAtEpochMs: Long? = null,
        val pauseReason: String? = null,
        val keepLastParts: Int? = null,
        val trimMode: String = WatchTrimMode.TRASH.name.lowercase(),
        val sessionFilePath: String? = null,
        val recordedParts: List<PersistedPart> = emptyList(),
        val lastTrimCount: Int? = null,
        val lastTrimAtEpochMs: Long? = null,
        val lastTrimMode: String? = null,
    )

    @Serializable
    private data class PersistedPart(
        val path: String = "",
        val endedAtEpochMs: Long = 0L,
    )

    /**
     * baseDirOverride replaces the platform folder when given. The result of mkdirs is ignored, so
     * a folder that cannot be created only shows up as a failure when the file is read or written.
     */
    internal fun storeFile(baseDirOverride: File? = null): File {
        val base = baseDirOverride ?: defaultBaseDir()
        if (!base.exists()) base.mkdirs()
        return File(base, "watches.json")
    }

    /**
     * On Windows the folder sits under APPDATA, or under the home directory when that variable is
     * unset. Every other OS gets the Library/Application Support path under home.
     */
    private fun defaultBaseDir(): File {
        val os = System.getProperty("os.name").lowercase()
        return if (os.contains("windows")) {
            File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SVD")
        } else {
            File(System.getProperty("user.home"), "Library/Application Support/SVD")
        }
    }

    /**
     * Any exception, including one from creating the folder, is swallowed, so the caller gets no
     * signal that a save failed.
     */
    fun save(items: List<WatchedChannel>, baseDirOverride: File? = null) {
        try {
            val file = storeFile(baseDirOverride)
            val text = json.encodeToString(ListSerializer(PersistedWatch.serializer()), items.map { it.toPersisted() })
            AtomicFileStore.write(file, text, ::decode)
        } catch (_: Exception) {
            // Never crash over persistence.
        }
    }

    /**
     * A null result from the store and any thrown exception both give an empty list, so a missing
     * or unreadable file looks the same as an empty watch list.
     */
    fun load(baseDirOverride: File? = null): List<WatchedChannel> {
        return try {
            val file = storeFile(baseDirOverride)
            val list: List<PersistedWatch>? =
                AtomicFileStore.read(file) { text -> decode(text) }
            list?.map { it.toDomain() } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun decode(text: String): List<PersistedWatch> {
        return json.decodeFromString(ListSerializer(PersistedWatch.serializer()), text)
    }

    private fun WatchedChannel.toPersisted(): PersistedWatch = PersistedWatch(
        id = id,
        url = url,
        rescanIntervalMs = rescanIntervalMs,
        maxRetries = maxRetries,
        status = status.name.lowercase(),
        createdAtEpochMs = createdAtEpochMs,
        linkedDownloadId = linkedDownloadId,
        partCount = partCount,
        missCount = missCount,
        nextCheckAtEpochMs = nextCheckAtEpochMs,
        lastProbe = lastProbe?.name?.lowercase(),
        lastCheckAtEpochMs = lastCheckAtEpochMs,
        pauseReason = pauseReason?.name?.lowercase(),
        keepLastParts = keepLastParts,
        trimMode = trimMode.name.lowercase(),
        sessionFilePath = sessionFilePath,
        recordedParts = recordedParts.map { PersistedPart(it.path, it.endedAtEpochMs) },
        lastTrimCount = lastTrim?.count,
        lastTrimAtEpochMs = lastTrim?.atEpochMs,
        lastTrimMode = lastTrim?.mode?.name?.lowercase(),
    )

    /**
     * Unrecognized names fall back: status to PAUSED, trim mode to TRASH, and probe and pause
     * reason to null. For example, a stored "PAUSED" or "paused" both resolve to
     * WatchStatus.PAUSED.
     */
    private fun PersistedWatch.toDomain(): WatchedChannel {
        val status = WatchStatus.entries.find { it.name.equals(this.status, ignoreCase = true) }
            ?: WatchStatus.PAUSED
        val probe = LiveProbeStatus.entries.find { it.name.equals(lastProbe, ignoreCase = true) }
        val pause = WatchPauseReason.entries.find { it.name.equals(pauseReason, ignoreCase = true) }
        val mode = WatchTrimMode.entries.find { it.name.equals(trimMode, ignoreCase = true) }
            ?: WatchTrimMode.TRASH
        // A trim record is rebuilt only when both count and time are present. If only the mode is
        // missing, it defaults to TRASH.
        val trim = if (lastTrimCount != null && lastTrimAtEpochMs != null) {
            WatchTrimRecord(
                count = lastTrimCount,
                atEpochMs = lastTrimAtEpochMs,
                mode = WatchTrimMode.entries.find { it.name.equals(lastTrimMode, ignoreCase = true) }
                    ?: WatchTrimMode.TRASH,
            )
        } else null
        // keepLastParts below 1, for example 0, becomes null. A blank session path also becomes
        // null, and parts with blank paths are dropped.
        return WatchedChannel(
            id = id,
            url = url,
            rescanIntervalMs = rescanIntervalMs,
            maxRetries = maxRetries,
            status = status,
            createdAtEpochMs = createdAtEpochMs,
            linkedDownloadId = linkedDownloadId,
            partCount = partCount,
            missCount = missCount,
            nextCheckAtEpochMs = nextCheckAtEpochMs,
            lastProbe = probe,
            lastCheckAtEpochMs = lastCheckAtEpochMs,
            pauseReason = pause,
            keepLastParts = keepLastParts?.takeIf { it >= 1 },
            trimMode = mode,
            sessionFilePath = sessionFilePath?.takeIf { it.isNotBlank() },
            recordedParts = recordedParts.mapNotNull { p ->
                if (p.path.isBlank()) null else RecordedPart(p.path, p.endedAtEpochMs)
            },
            lastTrim = trim,
        )
    }
}
