package com.melnevio.diagnostics

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.GZIPOutputStream

/** 진단 리포트 조립: 로그 파일 → 알려진 헤더 → gzip. 순수 로직(파일 IO + 문자열), Android 의존 없음. */
object DiagnosticReport {

    const val MAX_PLAIN_BYTES = 20 * 1024 * 1024 // tail-truncation cap
    const val MAX_NOTE_CHARS = 500
    const val SUPPORT_EMAIL = "help@diagnostics.example"

    private val LOG_NAMES = listOf("svd-debug.1.log", "svd-debug.log") // 오래된 → 최신 순

    fun headerLine(
        appVersion: String,
        os: String,
        sentAt: Instant,
        deviceId: String,
        truncated: Boolean,
    ): String {
        val sent = DateTimeFormatter.ISO_INSTANT.format(sentAt.truncatedTo(ChronoUnit.SECONDS))
        val base = "# SVD diagnostic report | app=$appVersion | os=$os | sent=$sent | device=$deviceId"
        return if (truncated) "$base | truncated=true" else base
    }

    /** 로그 디렉토리에서 존재하는 파일만(오래된→최신 순). */
    fun logFilesInOrder(logDir: File): List<File> =
        LOG_NAMES.map { File(logDir, it) }.filter { it.isFile }

    /** 이어 붙인 뒤 [maxBytes]를 넘으면 '앞(오래된 쪽)'을 버리고 '뒤(최신 쪽)'를 남긴다. */
    fun joinLogs(parts: List<ByteArray>, maxBytes: Int): Joined {
        val all = ByteArrayOutputStream()
        for (p in parts) {
            all.write(p)
            if (p.isNotEmpty() && p.last() != '\n'.code.toByte()) all.write('\n'.code) // 파일 간 구분 줄바꿈
        }
        val usable = all.toByteArray()
        if (usable.size <= maxBytes) return Joined(usable, truncated = false)

        var start = usable.size - maxBytes.coerceAtLeast(0)
        // 시작점을 다음 줄바꿈 뒤로 밀어 부분 레코드를 피함
        if (start > 0 && usable[start - 1] != '\n'.code.toByte()) {
            val nl = (start until usable.size).firstOrNull { usable[it] == '\n'.code.toByte() }
            if (nl != null) start = nl + 1
        }
        return Joined(usable.copyOfRange(start, usable.size), truncated = true)
    }

    class Joined(val bytes: ByteArray, val truncated: Boolean)

    /** 전체 파이프라인: tail→truncate→헤더→gzip. */
    fun build(
        logDir: File,
        appVersion: String,
        os: String,
        sentAt: Instant,
        deviceId: String,
        maxPlainBytes: Int = MAX_PLAIN_BYTES,
    ): Built {
        val parts = logFilesInOrder(logDir).mapNotNull { runCatching { it.readBytes() }.getOrNull() }

        // 1패스: 의도한 잘림 여부를 모르므로 먼저 '잘리지 않은' 헤더로 시도
        val plainHeader = (headerLine(appVersion, os, sentAt, deviceId, truncated = false) + "\n").toByteArray()
        val joined1 = joinLogs(parts, maxPlainBytes - plainHeader.size)

        val finalHeader: ByteArray
        val finalJoined: Joined
        if (joined1.truncated) {
            // 2패스: 실제 잘렸다면 truncated 태그가 포함된 헤더 크기로 다시 조립
            val cutHeader = (headerLine(appVersion, os, sentAt, deviceId, truncated = true) + "\n").toByteArray()
            finalJoined = joinLogs(parts, maxPlainBytes - cutHeader.size)
            finalHeader = cutHeader
        } else {
            finalHeader = plainHeader
            finalJoined = joined1
        }

        val gz = ByteArrayOutputStream()
        GZIPOutputStream(gz).use {
            it.write(finalHeader)
            it.write(finalJoined.bytes)
        }
        return Built(
            gzip = gz.toByteArray(),
            plainSize = finalHeader.size + finalJoined.bytes.size,
            truncated = finalJoined.truncated,
        )
    }

    class Built(val gzip: ByteArray, val plainSize: Int, val truncated: Boolean)
}
