package com.melnevio.data

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 패키징된 yt-dlp 업데이트를 수행한다 (단일 파일 / Mac onedir). */
suspend fun performYtDlpUpdate(onProgress: (Float) -> Unit): YtDlpUpdater.UpdateResult {
    if (YtDlpUpdater.isMac) return YtDlpUpdater.updateOnedir(onProgress)

    return try {
        val currentVer = YtDlpUpdater.currentVersion
        val url = YtDlpUpdater.downloadUrl
        val ext = if (YtDlpUpdater.isWindows) ".exe" else ""

        // 1. 다운로드
        val tempFile = File.createTempFile("yt-dlp-update-", ext)
        println("[YtDlpUpdater] Downloading from: $url")

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        val contentLength = conn.contentLengthLong
        conn.inputStream.use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Long = 0
                var read: Int

                while (inputStream.read(buffer).also { read = it } != -1) {
                    outputStream.write(buffer, 0, read)
                    bytesRead += read
                    if (contentLength > 0) {
                        onProgress((bytesRead.toFloat() / contentLength).coerceAtMost(1f))
                    }
                }
            }
        }

        // 2. 실행 권한 부여
        tempFile.setExecutable(true, false)

        // 3. 버전 확인
        val newVer = YtDlpBinary.readVersion(tempFile.absolutePath)
        println("[YtDlpUpdater] New version: $newVer")

        // 4. YouTube 테스트
        val testOk = YtDlpUpdater.testYtDlp(tempFile.absolutePath)

        if (!testOk) {
            // 롤백 — 기존 오버라이드 유지
            tempFile.delete()
            return YtDlpUpdater.UpdateResult(
                success = false,
                oldVersion = currentVer,
                newVersion = newVer,
                errorMessage = "새 버전도 YouTube 테스트 실패"
            )
        }

        // 5. 오버라이드 위치로 설치
        val destPath = YtDlpBinary.overrideFile()
        destPath.parentFile?.mkdirs()

        tempFile.copyTo(destPath, overwrite = true)
        destPath.setExecutable(true, false)
        tempFile.delete()

        // 6. 버전 기록 + 리졸버 무효화 (다음 호출에서 새로 읽음)
        YtDlpBinary.recordInstalledVersion(newVer)
        YtDlpBinary.invalidate()

        println("[YtDlpUpdater] Installed: $currentVer → $newVer at ${destPath.absolutePath}")
        YtDlpUpdater.UpdateResult(success = true, oldVersion = currentVer, newVersion = newVer)
    } catch (e: Exception) {
        println("[YtDlpUpdater] Update failed: ${e.message}")
        YtDlpUpdater.UpdateResult(
            success = false,
            errorMessage = "업데이트 실패: ${e.message}"
        )
    }
}
