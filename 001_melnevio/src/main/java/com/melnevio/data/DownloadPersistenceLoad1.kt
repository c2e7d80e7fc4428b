package com.melnevio.data

import com.melnevio.domain.DownloadMode
import com.melnevio.domain.DownloadQuality
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists in-flight download jobs so they can be resumed across app restarts. */
class DownloadPersistence {
    /** Saved state for one download, written to disk so in-progress work survives an app restart. */
    @Serializable
    data class PersistedDownload(
        val id: String,
        val url: String,
        val mode: DownloadMode,
        val quality: DownloadQuality,
        val outputDir: String,
        val format: String,
        val origin: String,
        val title: String? = null,
        val author: String? = null,
        val channel: String? = null,
        /** Id of the [com.melnevio.domain.WatchedChannel] that owns this download, if any. */
        val watchId: String? = null,
        /** Number of phases the yt-dlp execution is composed of (1 = single-call). */
        val phases: Int = 1,
        /** 0-based index of the phase to resume from. */
        val currentPhaseIndex: Int = 0,
        /** Optional per-phase length. */
        val phaseDurations: List<Double> = emptyList(),
        /** Optional per-phase output path. */
        val phaseOutputs: List<String?> = emptyList(),
        val note: String? = null,
        val status: String = "queued",
    )

    /**
     * Fixed under user.home regardless of OS, unlike the DebugLog directory.
     */
    private val persistenceFile: File =
        File(System.getProperty("user.home"), ".svd/in-flight-downloads.json")

    private val json =
        Json {
            prettyPrint = true
            /**
             * Lets files written with extra fields still load instead of failing to decode.
             */
            ignoreUnknownKeys = true
        }

    /** Parses a saved download list. */
    fun decode(text: String): List<PersistedDownload> =
        json.decodeFromString<List<PersistedDownload>>(text)

    /** Reads the previously-saved download list, or empty on first launch / parse error. */
    fun load(): List<PersistedDownload> {
        // A missing file means first launch and yields an empty list.
        if (!persistenceFile.exists()) return emptyList()
        return try {
            decode(persistenceFile.readText())
        } catch (_: Exception) {
            // A corrupt file shouldn't crash startup - just start fresh.
            emptyList()
        }
    }

    /**
     * Writes the snapshot atomically - we serialise to a temp file and rename so
     * a crash mid-write can't leave a half-written JSON on disk.
     */
    fun save(snapshot: List<PersistedDownload>) {
        try {
            // mkdirs must run first: createTempFile fails if the directory does not exist.
            persistenceFile.parentFile.mkdirs()
            // Each call writes to its own unique temp file.
            val tmp =
                synchronized(saveLock) {
                    // Temp file is created in the target directory so the move stays on one
                    // filesystem and ATOMIC_MOVE can succeed.
                    File.createTempFile("in-flight-downloads", ".json.tmp", persistenceFile.parentFile)
                        .also { it.writeText(json.encodeToString(snapshot)) }
                }
            // Outside the lock, so concurrent saves race on the move and the last move wins with a
            // whole file; if ATOMIC_MOVE is unsupported an exception is thrown, swallowed, and the
            // temp file is left behind.
            java.nio.file.Files.move(
                tmp.toPath(),
                persistenceFile.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Exception) {
            // Best-effort - losing the in-flight list isn't fatal.
        }
    }

    /**
     * Declared after save but initialised with the instance, before any call can run.
     */
    private val saveLock = Any()
}
