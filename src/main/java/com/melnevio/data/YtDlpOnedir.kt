/*
 * Installs and maintains a macOS folder-form yt-dlp build under the override directory, next to an
 * older single-file update. ensureInstalledForBundle drives the flow: it clears abandoned work
 * folders, chooses the newer of the bundled and legacy versions as the target, and calls install
 * if the folder build is older and the failure backoff has passed. It then deletes the legacy file
 * once the folder build has reached its version. install downloads, verifies, unpacks and checks a
 * release inside a random .onedir- work folder, then swaps it into place by renames. Its state
 * lives in version.txt, the failure timestamp file and the bundle-version cache.
 */
package com.melnevio.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

object YtDlpOnedir {

    /**
     * Computed once when the object loads; on other systems installedExecutable, installedVersion
     * and ensureInstalledForBundle return early.
     */
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    private const val ZIP_NAME = "yt-dlp_macos.zip"
    private const val DIST_DIR = YtDlpBinary.ONEDIR_DIST_NAME
    private const val EXECUTABLE = "yt-dlp_macos"

    /**
     * When set (e.g. `http://127.0.0.1:8765`), replaces the release host in every yt-dlp release URL
     * (here and in [YtDlpUpdater]).
     */
    const val RELEASE_BASE_PROPERTY = "svd.ytdlp.release.base"

    /** [url] with its scheme and host swapped for [RELEASE_BASE_PROPERTY], when that is set. */
    fun releaseUrl(url: String): String {
        val base = System.getProperty(RELEASE_BASE_PROPERTY)?.trimEnd('/') ?: return url
        return base + "/" + url.substringAfter("://").substringAfter('/')
    }

    fun distDir(binDir: File = YtDlpBinary.overrideDir()) = File(binDir, DIST_DIR)
    private fun versionFile(binDir: File) = File(distDir(binDir), "version.txt")

    fun installedExecutable(binDir: File = YtDlpBinary.overrideDir()): File? {
        if (!isMac) return null
        val bin = File(distDir(binDir), EXECUTABLE)
        // Both the executable and version.txt must exist. Because install writes version.txt
        // before the swap, a folder without it is not treated as installed.
        return bin.takeIf { bin.isFile && versionFile(binDir).isFile }
    }

    fun installedVersion(binDir: File = YtDlpBinary.overrideDir()): String? {
        if (!isMac) return null
        // A read error and blank content both give null, which needsInstall treats as needing an
        // install.
        return runCatching { versionFile(binDir).readText().trim() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    fun needsInstall(installedVersion: String?, targetVersion: String): Boolean {
        if (installedVersion == null) return true
        // Only an older installed version triggers an install; an equal or newer one does not.
        return YtDlpBinary.compareVersions(installedVersion, targetVersion) < 0
    }

    /**
     * Work folders last modified more than one hour ago (3,600,000 ms) count as abandoned in
     * cleanupStaleWork.
     */
    private const val STALE_WORK_MS = 60L * 60 * 1000

    /**
     * After a recorded failure, shouldAttemptInstall waits six hours (21,600,000 ms) before
     * allowing another try.
     */
    private const val RETRY_AFTER_FAILURE_MS = 6L * 60 * 60 * 1000

    private fun failureFile(binDir: File) = File(binDir, "onedir-install-failed-at.txt")

    fun cachedBundleVersion(
        bundle: File,
        cache: File = File(YtDlpBinary.overrideDir(), "bundle-version.txt"),
        read: (String) -> String? = { YtDlpBinary.readVersion(it) },
    ): String? {
        val key = "${bundle.absolutePath}|${bundle.length()}|${bundle.lastModified()}"
        val lines = runCatching { cache.readLines() }.getOrNull()
        if (lines != null && lines.size >= 2 && lines[0] == key && lines[1].isNotBlank()) return lines[1]
        val v = read(bundle.absolutePath) ?: return null
        // A failed write is ignored and the version is still returned. A null read is never
        // cached, so the next call reads the bundle again.
        runCatching { cache.parentFile?.mkdirs(); cache.writeText("$key\n$v") }
        return v
    }

    fun cleanupStaleWork(
        binDir: File = YtDlpBinary.overrideDir(),
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // listFiles returns null if binDir is missing or unreadable, which ends cleanup early.
        // Only .onedir- folders older than STALE_WORK_MS are touched, so a recent work folder is
        // left alone.
        val stale = binDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith(".onedir-") && it.lastModified() < nowMs - STALE_WORK_MS }
            ?: return
        // 신구 교체가 일부만 완료된 채 중단된 경우(dist 만 사라진 상태) 이전 설치본부터 살린다
        if (!distDir(binDir).exists()) {
            // Only a backup that still holds the executable is restored; if several match, the
            // first one listed wins.
            stale.firstOrNull { it.name.startsWith(".onedir-old-") && File(it, EXECUTABLE).isFile }?.let {
                if (it.renameTo(distDir(binDir))) {
                    YtDlpBinary.invalidate()
                    DebugLog.log("yt-dlp", "교체 도중 중단된 폴더형 설치본 복구")
                }
            }
        }
        stale.filter { it.exists() }.forEach { it.deleteRecursively() } // 복구로 옮겨진 폴더는 제외
    }

    fun shouldAttemptInstall(binDir: File = YtDlpBinary.overrideDir(), nowMs: Long = System.currentTimeMillis()): Boolean {
        // A missing, unreadable or non-numeric timestamp file means no failure was recorded, so
        // installing is allowed.
        val failedAt = runCatching { failureFile(binDir).readText().trim().toLong() }.getOrNull() ?: return true
        // For example, failedAt 1,000 and nowMs 21,601,000 differ by exactly six hours, so the
        // result is true.
        return nowMs - failedAt >= RETRY_AFTER_FAILURE_MS
    }

    fun recordInstallFailure(binDir: File = YtDlpBinary.overrideDir(), nowMs: Long = System.currentTimeMillis()) {
        // Errors are swallowed; if the write fails, no backoff takes effect.
        runCatching { binDir.mkdirs(); failureFile(binDir).writeText(nowMs.toString()) }
    }

    /**
     * True when the bundle file sits directly inside a folder named DIST_DIR.
     */
    fun isOnedirBundle(bundlePath: String?): Boolean =
        bundlePath != null && File(bundlePath).parentFile?.name == DIST_DIR

    /**
     * If either side is null, the other is returned; on equal versions, a is kept.
     */
    fun newerVersion(a: String?, b: String?): String? = when {
        a == null -> b
        b == null -> a
        YtDlpBinary.compareVersions(a, b) >= 0 -> a
        else -> b
    }

    /**
     * Both versions must be known, and an equal version is enough to drop the legacy file.
     */
    fun canDropLegacyOverride(effectiveVersion: String?, legacyVersion: String?): Boolean =
        effectiveVersion != null && legacyVersion != null &&
            YtDlpBinary.compareVersions(effectiveVersion, legacyVersion) >= 0

    /**
     * Locks on the object, so two installs never interleave their downloads or renames.
     */
    @Synchronized
    fun install(
        version: String,
        binDir: File = YtDlpBinary.overrideDir(),
        fetch: (String, File) -> Unit = ::httpFetch,
        readVersion: (String) -> String? = { YtDlpBinary.readVersion(it) },
    ): Boolean {
        binDir.mkdirs()
        // The random suffix keeps concurrent work folders apart. The .onedir- prefix lets
        // cleanupStaleWork find leftovers, and the finally block removes the folder on every exit.
        val work = File(binDir, ".onedir-${UUID.randomUUID().toString().take(8)}").apply { mkdirs() }
        try {
            val base = releaseUrl("https://github.com/yt-dlp/yt-dlp/releases/download/$version")
            val zip = File(work, ZIP_NAME)
            val sums = File(work, "SHA2-256SUMS")
            // The checksum list is fetched before the zip; any fetch exception is caught below and
            // returns false.
            fetch("$base/SHA2-256SUMS", sums)
            fetch("$base/$ZIP_NAME", zip)
            // With no entry for ZIP_NAME the archive cannot be verified, so the install stops.
            val expected = parseSha256Sums(sums.readText(), ZIP_NAME) ?: return false
            if (!sha256(zip).equals(expected, ignoreCase = true)) {
                DebugLog.log("yt-dlp", "onedir sha256 mismatch for $version")
                return false
            }
            val unpacked = File(work, DIST_DIR)
            val unpack = ProcessBuilder("ditto", "-x", "-k", zip.absolutePath, unpacked.absolutePath)
                .redirectErrorStream(true).start()
            // A five-minute timeout or a nonzero exit aborts. exitValue runs only after waitFor
            // returned true, so the process has already finished.
            if (!unpack.waitFor(5, TimeUnit.MINUTES) || unpack.exitValue() != 0) return false
            val exe = File(unpacked, EXECUTABLE).takeIf { it.isFile } ?: return false
            // Passing false for ownerOnly makes the file executable for everyone, so readVersion
            // can run it.
            exe.setExecutable(true, false)
            val actual = readVersion(exe.absolutePath) ?: return false
            // The unpacked binary must report exactly the requested version, or the download is
            // rejected.
            if (YtDlpBinary.compareVersions(actual, version) != 0) return false
            // Written inside the unpacked folder before the swap, so dist is never seen without
            // it.
            File(unpacked, "version.txt").writeText(actual)
            val dist = distDir(binDir)
            val old = File(binDir, ".onedir-old-${UUID.randomUUID().toString().take(8)}")
            // The current dist is moved aside first; if that rename fails, nothing has changed
            // yet.
            if (dist.exists() && !dist.renameTo(old)) return false
            // If moving the new build in fails, the old one is renamed back. Should that also
            // fail, dist is missing and cleanupStaleWork later restores it from the .onedir-old-
            // backup.
            if (!unpacked.renameTo(dist)) { old.renameTo(dist); return false }
            // The backup is deleted only after the new build is in place.
            old.deleteRecursively()
            YtDlpBinary.invalidate()
            DebugLog.log("yt-dlp", "onedir installed: $actual")
            return true
        } catch (e: Exception) {
            DebugLog.log("yt-dlp", "onedir install failed: ${e.message}")
            return false
        } finally {
            // After a success, unpacked has already been renamed away, so only the downloads are
            // deleted here.
            work.deleteRecursively()
        }
    }

    /**
     * Does nothing off macOS or when no bundle path is given.
     */
    fun ensureInstalledForBundle(bundlePath: String?) {
        if (!isMac || bundlePath == null) return
        val binDir = YtDlpBinary.overrideDir()
        cleanupStaleWork(binDir) // 직전 콜이 중단되며 남긴 신구 폐기물
        val bundleOnedir = isOnedirBundle(bundlePath)
        val bundleVer = cachedBundleVersion(File(bundlePath))
        // The legacy version is considered only while the single-file override exists.
        val legacy = if (YtDlpBinary.overrideFile().isFile) YtDlpBinary.overrideVersion() else null
        val target = newerVersion(bundleVer, legacy) // 설치 목표(번들/예전 업데이트본 중 최신)
        // A folder-form bundle counts toward the base, so a bundle already at the target avoids a
        // download. Otherwise only the separately installed folder counts.
        val base = if (bundleOnedir) newerVersion(bundleVer, installedVersion()) else installedVersion()
        if (target != null && needsInstall(base, target) && shouldAttemptInstall(binDir)) {
            // A success clears the failure file; a failure records the time and starts the
            // six-hour backoff.
            if (install(target, binDir)) failureFile(binDir).delete()
            else recordInstallFailure(binDir)
        }
        // 폴더형이 예전 파일형 업데이트본보다 같거나 최신이면 예전 것을 지운다
        val effective = if (bundleOnedir) newerVersion(bundleVer, installedVersion()) else installedVersion()
        // Recomputed after any install, so a fresh install can allow the legacy file to be deleted
        // in the same call.
        if (canDropLegacyOverride(effective, legacy)) {
            YtDlpBinary.overrideFile().delete()
            YtDlpBinary.recordInstalledVersion(null)
            YtDlpBinary.invalidate()
            DebugLog.log("yt-dlp", "예전 파일 하나짜리 업데이트본 삭제 (폴더형 $effective 사용)")
        }
    }

    /**
     * Uses a 30 s connect timeout and a 60 s read timeout and follows redirects. An error status
     * makes inputStream throw, and install catches that exception.
     */
    private fun httpFetch(url: String, dest: File) {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 30_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            inputStream.use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            // Reads the file in 64 KiB chunks, so a large archive is never loaded into memory all
            // at once.
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Produces lowercase hex with two digits per byte; install compares it against the
        // expected hash ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

/**
 * Splits each line at the first whitespace run into a hash and a name, and strips a leading * from
 * the name. The first matching line wins and no match gives null. For example, "abc  *x.zip" with
 * fileName x.zip gives "abc".
 */
fun parseSha256Sums(text: String, fileName: String): String? {
    text.lines().forEach {
        val parts = it.trim().split(Regex("\\s+"), limit = 2)
        if (parts.size == 2 && parts[1].trimStart('*') == fileName) return parts[0]
    }
    return null
}
