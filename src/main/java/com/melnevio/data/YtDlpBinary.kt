package com.melnevio.data

import java.io.File

/**
 * 번들 바이너리 외에, 사용자가 "yt-dlp 업데이트"로 받은 더 새 버전을 우선 사용한다.
 * 업데이트 파일은 사용자 앱 데이터 디렉터리(.../SVD/bin)에 두어 앱 번들과 분리한다.
 */
object YtDlpBinary {
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    /** macOS onedir 배포 yt-dlp 가 들어 있는 디렉터리 이름. */
    const val ONEDIR_DIST_NAME = "yt-dlp_macos_dist"

    /**
     * 현재 OS 의 yt-dlp 실행 파일 이름을 반환한다.
     */
    fun binaryName(): String = if (isWindows) "yt-dlp.exe" else "yt-dlp"

    /**
     * 사용자별 yt-dlp 업데이트 파일이 저장되는 디렉터리를 반환한다.
     */
    fun overrideDir(): File {
        val home = System.getProperty("user.home")
        val dir = when {
            isMac -> File(home, "Library/Application Support/SVD/bin")
            isWindows -> {
                // Falls back to home\AppData\Local when LOCALAPPDATA is not set.
                val local = System.getenv("LOCALAPPDATA") ?: File(home, "AppData\\Local").path
                File(local, "SVD\\bin")
            }
            else -> File(home, ".local/share/SVD/bin")
        }
        return dir
    }

    /**
     * 사용자 업데이트 yt-dlp 실행 파일 경로를 반환한다.
     */
    fun overrideFile(): File = File(overrideDir(), binaryName())
    private fun versionFile(): File = File(overrideDir(), "version.txt")

    // resolve() 결과 캐시. 매 호출마다 override/onedir 의 `--version` Process 를 띄우지 않도록
    // 같은 bundlePath 에 대해서는 이전 결과를 재사용한다.
    @Volatile private var resolvedPath: String? = null
    @Volatile private var resolvedForBundle: String? = null
    @Volatile private var resolvedOnce: Boolean = false
    @Volatile private var bundleVersionCache: String? = null

    /**
     * yt-dlp 버전 비교가 포함된 선택 로직을 재계산하도록 해석 캐시를 비운다.
     */
    fun invalidate() {
        // Clearing resolvedOnce first makes resolve() skip its cache even if the other fields are
        // read mid-reset.
        resolvedOnce = false
        resolvedPath = null
        resolvedForBundle = null
        bundleVersionCache = null
    }

    /** 업데이트 성공 시 설치 버전을 기록한다 — override 재확인 생략용 캐시. */
    fun recordInstalledVersion(version: String?) {
        runCatching {
            overrideDir().mkdirs()
            // A null or blank version deletes version.txt, so overrideVersion() then asks the
            // binary itself. All failures here are ignored.
            if (version.isNullOrBlank()) {
                versionFile().delete()
            } else {
                versionFile().writeText(version.trim())
            }
        }
    }

    fun overrideVersion(): String? {
        if (!overrideFile().exists()) return null
        // version.txt 캐시가 있으면 Process 를 새로 띄우지 않는다. 캐시가 없을 때만
        // `--version` 으로 확인.
        val cached = runCatching {
            versionFile().takeIf { it.exists() }?.readText()?.trim()
        }.getOrNull()
        // A blank or unreadable version.txt falls back to running the binary itself.
        if (!cached.isNullOrBlank()) return cached
        return readVersion(overrideFile().absolutePath)
    }

    /**
     * 번들/업데이트 yt-dlp 후보 중 실제로 사용할 조합을 고른다.
     *
     * @param bundlePath 앱에 함께 들어 있는 yt-dlp 경로
     * @param bundleVersion 번들 경로에서 읽은 버전
     * @param overridePath 사용자 업데이트로 받은 yt-dlp 경로
     * @param overrideVersion 업데이트 경로에서 읽은 버전
     * @param onedirPath onedir 배포 yt-dlp 경로
     * @param onedirVersion onedir 경로에서 읽은 버전
     */
    internal fun pickPath(
        bundlePath: String?, bundleVersion: String?,
        overridePath: String?, overrideVersion: String?,
        onedirPath: String? = null, onedirVersion: String? = null
    ): String? {
        val base = when {
            overridePath == null -> bundlePath
            bundlePath == null -> overridePath
            // Override wins only when strictly newer; equal versions keep the bundle. If either
            // version is unreadable, the bundle is kept.
            overrideVersion != null && bundleVersion != null ->
                if (isNewer(overrideVersion, bundleVersion)) overridePath else bundlePath
            else -> bundlePath  // 버전을 못 읽으면 번들을 유지
        }
        // onedir 설치본이 있으면, 기준 후보와 같거나 더 새로울 때만 우선.
        // 설치본이 더 오래되었거나 기준 후보의 버전을 못 읽으면 기준 후보를 유지한다.
        if (onedirPath != null && onedirVersion != null) {
            val baseVersion = when (base) {
                null -> null
                overridePath -> overrideVersion
                else -> bundleVersion
            }
            // When base exists but its version is unknown, onedir is not chosen; only a readable
            // base version at or below onedirVersion yields to onedir, so equal versions prefer
            // onedir.
            return if (base == null || (baseVersion != null && compareVersions(onedirVersion, baseVersion) >= 0))
                onedirPath
            else
                base
        }
        return base
    }

    internal fun versionOfPicked(
        picked: String?, bundlePath: String?, bundleVersion: String?,
        overridePath: String?, overrideVersion: String?,
        onedirPath: String?, onedirVersion: String?
    ): String? = when (picked) {
        null -> null
        onedirPath -> onedirVersion
        overridePath -> overrideVersion
        // Checked in the same order as pickPath's outcomes; a picked path matching none of the
        // candidates yields null.
        bundlePath -> bundleVersion
        else -> null
    }

    /** 정보 패널에 보여줄 "현재 적용 중" yt-dlp 버전. */
    fun currentVersion(bundlePath: String?): String? {
        val override = overrideFile().takeIf { it.exists() }
        val onedir = YtDlpOnedir.installedExecutable()
        val bundleVer = bundlePath?.let { YtDlpOnedir.cachedBundleVersion(File(it)) }
        val overrideVer = override?.let { overrideVersion() }
        val onedirVer = onedir?.let { YtDlpOnedir.installedVersion() }
        val picked = pickPath(bundlePath, bundleVer, override?.absolutePath, overrideVer, onedir?.absolutePath, onedirVer)
        return versionOfPicked(picked, bundlePath, bundleVer, override?.absolutePath, overrideVer, onedir?.absolutePath, onedirVer)
    }

    /** 실제 다운로드에 사용할 yt-dlp 실행 파일 경로. 없으면 null. */
    fun resolve(bundlePath: String?): String? {
        // 동일한 입력(bundlePath)이면 이전 결과를 재사용. 단, 캐시된 path 가 여전히
        // 존재하는지는 확인 — 사용자가 직접 삭제했을 수 있음.
        if (resolvedOnce && resolvedForBundle == bundlePath) {
            val cached = resolvedPath
            // A cached null is returned without rechecking, so a yt-dlp installed after the first
            // miss is found only after invalidate() or a different bundlePath.
            if (cached == null || File(cached).exists()) return cached
        }
        val override = overrideFile().takeIf { it.exists() }
        val onedir = YtDlpOnedir.installedExecutable()
        // 비교할 override/onedir 후보가 있고 번들 경로가 있을 때만 번들 버전을 읽는다.
        // 한 번 읽은 값은 캐시한다.
        val bundleVer = if ((override != null || onedir != null) && bundlePath != null) {
            // This cache is not keyed by bundlePath, so a different bundle reuses the earlier
            // bundle's version until invalidate() clears it.
            bundleVersionCache ?: bundlePath
                .let { YtDlpOnedir.cachedBundleVersion(File(it)) }
                ?.also { bundleVersionCache = it }
        } else null
        val picked = pickPath(
            bundlePath, bundleVer,
            override?.absolutePath, override?.let { overrideVersion() },
            onedir?.absolutePath, onedir?.let { YtDlpOnedir.installedVersion() }
        )
        // 선택된 파일이 실행 권한을 잃었으면 보정한다.
        if (picked != null && File(picked).let { it.exists() && !it.canExecute() }) {
            // The second argument false grants execute to all users, not only the owner.
            File(picked).setExecutable(true, false)
        }
        DebugLog.log("yt-dlp", "using " + (picked ?: "(찾지 못함)"))
        // The path is stored before resolvedOnce is set, so a reader that sees resolvedOnce true
        // also sees this path.
        resolvedPath = picked
        resolvedForBundle = bundlePath
        resolvedOnce = true
        return picked
    }

    /** Locates a companion binary beside the bundled or picked yt-dlp. */
    fun companionCandidates(
        name: String,
        bundledYtDlpPath: String?,
        pickedYtDlpPath: String?
    ): List<File> = listOfNotNull(bundledYtDlpPath, pickedYtDlpPath)
        .mapNotNull { path -> binaryHomeDir(File(path))?.let { dir -> File(dir, name) } }
        .distinctBy { it.path }

    private fun binaryHomeDir(ytDlp: File): File? {
        val parent = ytDlp.parentFile ?: return null
        // For a macOS onedir layout the executable lives inside yt-dlp_macos_dist, so companions
        // are looked up one level higher, next to that directory.
        return if (parent.name == ONEDIR_DIST_NAME) parent.parentFile else parent
    }

    /**
     * 플랫폼별로 리소스에서 찾을 yt-dlp 상대 경로 후보를 우선순위 순으로 반환한다.
     * macOS 는 onedir 배포(yt-dlp_macos_dist)를 먼저 본다.
     */
    fun resourceYtDlpCandidates(isWindows: Boolean, isMac: Boolean): List<String> = when {
        isWindows -> listOf("windows/yt-dlp.exe", "yt-dlp.exe", "yt-dlp")
        isMac -> listOf("$ONEDIR_DIST_NAME/yt-dlp_macos", "macos/yt-dlp", "yt-dlp")
        else -> listOf("linux/yt-dlp", "yt-dlp")
    }

    fun isNewer(candidate: String, base: String): Boolean = compareVersions(candidate, base) > 0

    fun compareVersions(a: String, b: String): Int {
        val pa = a.versionParts()
        val pb = b.versionParts()
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal, while "2024.10.1"
        // beats "2024.9.30" because 10 > 9 numerically.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (c != 0) return c
        }
        return 0
    }

    // 출력을 내지 않거나 끝나지 않는 프로세스에서 호출 스레드가 무한 대기하지 않도록,
    // 출력 읽기는 supplyAsync 로 분리하고 프로세스는 15초, 출력은 5초까지만 기다린다.
    // 시간 초과나 비정상 종료면 null.
    fun readVersion(path: String): String? = try {
        val proc = ProcessBuilder(path, "--version").redirectErrorStream(true).start()
        // Output is drained on another thread while waiting, so a process that fills its pipe
        // buffer cannot block before it exits.
        val out = java.util.concurrent.CompletableFuture.supplyAsync {
            runCatching { proc.inputStream.bufferedReader().readText() }.getOrDefault("")
        }
        if (!proc.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            null
        } else if (proc.exitValue() == 0) {
            // Throws TimeoutException if output is still not done after 5 seconds; the catch below
            // turns that into null.
            val text = out.get(5, java.util.concurrent.TimeUnit.SECONDS)
            // Only the last non-blank line is kept, since stderr is merged into the same stream
            // and may print text before the version.
            text.lines().lastOrNull { it.isNotBlank() }?.trim()
        } else null
    } catch (_: Exception) {
        null
    }

    /**
     * Each dot-separated part keeps only its leading digits, so "2024.03.10" gives [2024, 3, 10]
     * and a part with no leading digit counts as 0.
     */
    private fun String.versionParts(): List<Int> =
        trim().split('.').map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
}
