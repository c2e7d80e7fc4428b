/*
 * Saves and restores the download list as a JSON array in a per-user file, turning each
 * DownloadItem into a flat serializable record and back. Writing and reading both go through
 * AtomicFileStore with the same decode function, and both save and load swallow exceptions. A
 * failed save leaves no trace, and a failed load yields an empty list. Only completed and error
 * states keep their details; every other state is stored as interrupted and comes back as an
 * error, so no item reloads as active. Two helper functions look for a finished media file on disk
 * by name and make names fit for the file system.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DownloadPersistence {

    /**
     * Every field except id and url has a default, so an entry missing a key still decodes to a
     * usable record. The state is kept as a plain status string rather than a class.
     */
    @Serializable
    private data class PersistedDownload(
        val id: String,
        val url: String,
        val fileName: String? = null,
        val referer: String? = null,
        val formatId: String? = null,
        val formatName: String? = null,
        val isVideoOnly: Boolean = false,
        val isAudioOnly: Boolean = false,
        val formatHasAudio: Boolean = false,
        val retryCount: Int = 0,
        val maxRetries: Int = 3,
        val source: String = "manual",
        val feedback: String? = null,
        val isLive: Boolean = false,
        val status: String = "interrupted",  // "completed" / "error" / "interrupted"
        val filePath: String? = null,
        val errorMessage: String? = null,
        val errorCode: String? = null,
        val errorDetail: String? = null,
        val createdAtEpochMs: Long = 0L,
        val trialRecorded: Boolean = false,
        val watchId: String? = null,
        val watchPart: Int? = null,
        val thumbnailUrl: String? = null,
        val qualityRatio: Double? = null,
    )

    /**
     * ignoreUnknownKeys lets entries that carry extra fields still decode. encodeDefaults writes
     * every field even when it equals its default, so each saved entry lists all keys.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Uses baseDirOverride when it is given. Otherwise it uses APPDATA on Windows, falling back to
     * user.home if that variable is unset, and the Library/Application Support path under home on
     * every other OS. Missing directories are created here, so both save and load do this.
     */
    internal fun storeFile(baseDirOverride: File? = null): File {
        val baseDir = baseDirOverride ?: run {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("windows")) {
                // Windows: %APPDATA%\SVD\
                File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SVD")
            } else {
                // Others (macOS): ~/Library/Application Support/SVD/
                File(System.getProperty("user.home"), "Library/Application Support/SVD")
            }
        }
        if (!baseDir.exists()) baseDir.mkdirs()
        return File(baseDir, "downloads.json")
    }

    /**
     * Both save and load pass this to AtomicFileStore, so the same Json settings are used for
     * writing and reading.
     */
    private fun decode(text: String): List<PersistedDownload> =
        json.decodeFromString<List<PersistedDownload>>(text)

    /**
     * The whole list replaces the stored content on each call. Any exception, including one thrown
     * while mapping items, is dropped and the caller gets no signal.
     */
    fun save(items: List<DownloadItem>, baseDirOverride: File? = null) {
        try {
            val persisted = items.map { it.toPersisted() }
            val file = storeFile(baseDirOverride)
            AtomicFileStore.write(file, json.encodeToString(persisted), ::decode)
        } catch (_: Exception) {
            // 저장 실패는 무시
        }
    }

    fun load(baseDirOverride: File? = null): List<DownloadItem> {
        return try {
            val file = storeFile(baseDirOverride)
            // A null result from the store means there is nothing to restore, and the method
            // returns an empty list. Parse errors fall to the catch below and also give an empty
            // list.
            val persisted = AtomicFileStore.read(file, ::decode) ?: return emptyList()
            persisted.map { it.toItem() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Fills only the fields that belong to the current state; the rest are stored as null.
     * Running, queued or any other non-terminal state is written as interrupted.
     */
    private fun DownloadItem.toPersisted(): PersistedDownload {
        val status: String
        val filePath: String?
        val errorMessage: String?
        val errorCode: String?
        val errorDetail: String?
        val qualityRatio: Double?

        when (state) {
            is DownloadState.Completed -> {
                status = "completed"
                filePath = state.filePath
                errorMessage = null
                errorCode = null
                errorDetail = null
                qualityRatio = state.qualityRatio
            }
            is DownloadState.Error -> {
                status = "error"
                filePath = null
                errorMessage = state.message
                // The error code is stored by enum name; toItem maps it back with valueOf.
                errorCode = state.code?.name
                errorDetail = state.detail
                qualityRatio = null
            }
            else -> {
                status = "interrupted"
                filePath = null
                errorMessage = null
                errorCode = null
                errorDetail = null
                qualityRatio = null
            }
        }

        return PersistedDownload(
            id = id,
            url = url,
            fileName = fileName,
            referer = referer,
            formatId = formatId,
            formatName = formatName,
            isVideoOnly = isVideoOnly,
            isAudioOnly = isAudioOnly,
            formatHasAudio = formatHasAudio,
            retryCount = retryCount,
            maxRetries = maxRetries,
            source = source,
            feedback = feedback,
            isLive = isLive,
            status = status,
            filePath = filePath,
            errorMessage = errorMessage,
            errorCode = errorCode,
            errorDetail = errorDetail,
            createdAtEpochMs = createdAtEpochMs,
            trialRecorded = trialRecorded,
            watchId = watchId,
            watchPart = watchPart,
            thumbnailUrl = thumbnailUrl,
            qualityRatio = qualityRatio,
        )
    }

    /**
     * Rebuilds the item from the status string, and any status other than completed or error is
     * handled as interrupted. Example: an interrupted manual entry with retryCount 2 reloads as an
     * INTERRUPTED_RESTART error with retryCount 0, while a merge entry keeps 2 and gets
     * MERGE_FAILED.
     */
    private fun PersistedDownload.toItem(): DownloadItem {
        val state: DownloadState
        val retryCount: Int

        when (status) {
            "completed" -> {
                // A completed entry with no stored path comes back with an empty path string.
                state = DownloadState.Completed(filePath ?: "", qualityRatio)
                retryCount = this.retryCount
            }
            "error" -> {
                state = DownloadState.Error(
                    errorMessage ?: "다운로드 실패",
                    detail = errorDetail,
                    code = errorCode?.let { runCatching { DownloadErrorCode.valueOf(it) }.getOrNull() },
                )
                retryCount = this.retryCount
            }
            else -> {
                // 중단된 다운로드는 에러 상태로 복원 (일반 다운로드는 재시도 횟수 초기화)
                if (source == "merge") {
                    state = DownloadState.Error(
                        "앱이 종료되어 합치기가 중단되었습니다",
                        code = DownloadErrorCode.MERGE_FAILED,
                    )
                    retryCount = this.retryCount
                } else {
                    state = DownloadState.Error(
                        "앱이 종료되어 중단되었습니다. 다시 시도하세요.",
                        code = DownloadErrorCode.INTERRUPTED_RESTART,
                    )
                    retryCount = 0
                }
            }
        }

        return DownloadItem(
            id = id,
            url = url,
            fileName = fileName,
            referer = referer,
            formatId = formatId,
            formatName = formatName,
            isVideoOnly = isVideoOnly,
            isAudioOnly = isAudioOnly,
            formatHasAudio = formatHasAudio,
            isLive = isLive,
            state = state,
            retryCount = retryCount,
            maxRetries = maxRetries,
            source = source,
            feedback = feedback,
            createdAtEpochMs = createdAtEpochMs,
            trialRecorded = trialRecorded,
            watchId = watchId,
            watchPart = watchPart,
            thumbnailUrl = thumbnailUrl,
        )
    }
}

/**
 * Looks for a downloaded media file that matches [fileName] in [dirs] and returns
 * its absolute path. Only non-empty files modified at or after [notBeforeEpochMs]
 * are accepted.
 */
internal fun findCompletedFileForRestore(
    fileName: String?,
    dirs: List<File>,
    notBeforeEpochMs: Long = 0L
): String? {
    if (fileName.isNullOrBlank()) return null
    // Strip a trailing `.f<format>` suffix (e.g. `.f299-1`) to recover the media base name.
    val fMarker = Regex("\\.f[\\w-]+$")
    // The regex is anchored at the end, so only a final marker is removed. Example: clip.f299-1
    // becomes clip, while clip.mp4 is left unchanged.
    val stripped = fileName.replace(fMarker, "")
    // Try both the raw and the path-sanitized variant of each name.
    val bases = linkedSetOf(stripped, fileName)
        .flatMap { listOf(it, sanitizeFileNameForDisk(it)) }
        .filter { it.isNotBlank() }
        .distinct()
    // Extensions are tried in this order for each base name.
    val exts = listOf(
        "mp4",
        "mkv",
        "webm",
        "m4a",
        "m4v",
        "mp3",
        "ts",
        "mov",
        "flv",
        "aac",
        "opus",
        "avi",
        "flac",
        "wav",
        "3gp"
    )
    // The search order is directory first, then base name, then extension, and the first match
    // wins. Example: for a:b.f137 the bases are a:b, a：b, a:b.f137 and a：b.f137.
    for (dir in dirs) {
        if (!dir.isDirectory) continue
        for (base in bases) {
            for (ext in exts) {
                val f = File(dir, "$base.$ext")
                // Non-files and zero-byte files are skipped, so a leftover empty placeholder is
                // never reported as complete.
                if (!f.isFile || f.length() <= 0L) continue
                // With the default cutoff of 0, any modification time passes.
                if (f.lastModified() < notBeforeEpochMs) continue
                return f.absolutePath
            }
        }
    }
    return null
}

/**
 * Each of the nine listed characters is swapped for its full-width form and all other characters
 * are kept. Example: a/b? becomes a／b？, with the same number of characters.
 */
internal fun sanitizeFileNameForDisk(name: String): String {
    // Replace characters not allowed in file names with their full-width look-alikes.
    return name
        .replace("/", "／")
        .replace("\\", "＼")
        .replace(":", "：")
        .replace("*", "＊")
        .replace("?", "？")
        .replace("\"", "＂")
        .replace("<", "＜")
        .replace(">", "＞")
        .replace("|", "｜")
}
