package com.melnevio.data

import java.io.File
import java.nio.file.Files

/**
 * 녹화 .ts 파일의 파트 경계 오프셋을 숨은 쪽노트(sidecar) 파일에 기록하고 읽는다.
 *
 * 쪽노트는 .ts 와 같은 폴더에 한 줄에 오프셋 하나씩 append 로만 쓴다.
 * Windows 에서는 쪽노트에 숨김 속성을 붙인다.
 */
object SessionPartIndex {

    /** 쪽노트 파일 위치. .ts 와 같은 폴더의 ".<ts 이름>.svd-parts". */
    fun sidecarOf(ts: File): File = File(ts.parentFile, ".${ts.name}.svd-parts")

    /** 파트 경계 기록. offset 은 그 파트의 시작 오프셋. 실패는 로그만 남긴다. */
    fun recordBoundary(ts: File, offset: Long) {
        // Offset 0 is the file start and would produce an empty first part.
        if (offset <= 0) return                          // 0 이하 경계는 기록하지 않는다
        val side = sidecarOf(ts)
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        runCatching {
            // Windows: 쓰기 전에 기존 쪽노트의 숨김 속성을 떼고, 쓴 뒤 다시 붙인다. 속성 변경 실패는 무시한다.
            if (isWindows && side.exists()) runCatching {
                Files.setAttribute(side.toPath(), "dos:hidden", false)
            }
            side.appendText("$offset\n")
            // Re-hidden even after a first write, which is when the sidecar is created.
            if (isWindows) runCatching { Files.setAttribute(side.toPath(), "dos:hidden", true) }
        }.onFailure { DebugLog.log("yt-dlp", "part index write failed: ${it.message}") }
    }

    /**
     * 기록된 경계를 읽는다. .ts 크기 범위 밖의 오프셋과 숫자가 아닌 줄은 걸러내고, 중복 없이 오름차순으로 돌려준다.
     * 쪽노트가 없거나 읽지 못하면 빈 리스트.
     */
    fun boundaries(ts: File): List<Long> {
        val side = sidecarOf(ts)
        if (!side.isFile) return emptyList()
        // A missing .ts yields length 0, which filters out every offset.
        val total = ts.length()
        return runCatching { side.readLines() }.getOrDefault(emptyList())
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it in 1 until total }              // 0 < off < 파일 크기 인 것만
            .distinct()
            .sorted()
    }

    /** 쪽노트 삭제. 실패는 무시한다. */
    fun clear(ts: File) {
        runCatching { sidecarOf(ts).delete() }
    }
}
