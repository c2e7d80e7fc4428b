package com.melnevio.data

import java.io.File

/**
 * Detects which browsers are installed on this OS, so the user can be offered
 * cookie-based auth only when it actually works for them.
 *
 * Detection only checks well-known install paths; a non-standard install
 * might not be detected.
 *
 * Also reports whether each browser is actually USABLE for cookie extraction —
 * on macOS Safari, presence alone isn't enough because reading its
 * `Cookies.binarycookies` requires Full Disk Access.
 */
object BrowserDetection {

    /** The closed set we know how to detect. */
    val SUPPORTED_BROWSERS: List<String> = listOf("chrome", "safari", "firefox", "edge", "brave")

    /**
     * Every non-Windows OS is treated as macOS by the checks below.
     */
    private val isWindows: Boolean by lazy {
        System.getProperty("os.name")?.lowercase()?.contains("windows") == true
    }

    /** True if the browser is installed on this OS. [browser] is matched case-insensitively. */
    fun isInstalled(browser: String): Boolean = when (browser.lowercase()) {
        "chrome" -> if (isWindows) isInstalledWindows("chrome") else isInstalledMac("chrome")
        "safari" -> if (isWindows) isInstalledWindows("safari") else isInstalledMac("safari")
        "firefox" -> if (isWindows) isInstalledWindows("firefox") else isInstalledMac("firefox")
        "edge" -> if (isWindows) isInstalledWindows("edge") else isInstalledMac("edge")
        "brave" -> if (isWindows) isInstalledWindows("brave") else isInstalledMac("brave")
        else -> false
    }

    /** Every supported browser that's currently installed (preserves [SUPPORTED_BROWSERS] order). */
    fun installedBrowsers(): List<String> = SUPPORTED_BROWSERS.filter { isInstalled(it) }

    /**
     * True only if [browser] is installed and, for Safari on macOS, its
     * cookies appear readable (Full Disk Access). For other browsers,
     * isInstalled() suffices.
     */
    fun isCookieUsable(browser: String): Boolean {
        val lower = browser.lowercase()
        if (!isInstalled(lower)) return false
        // Only Safari on macOS has a permission gate; presence is enough for every other browser.
        if (!isWindows && lower == "safari") return safariFullDiskAccessGranted()
        return true
    }

    private fun safariFullDiskAccessGranted(): Boolean {
        // Try to read one byte of Cookies.binarycookies in either the container
        // path or the legacy ~/Library/Cookies path.
        val home = System.getProperty("user.home") ?: return false
        val cookieFiles = listOf(
            File(home, "Library/Containers/com.apple.Safari/Data/Library/Cookies/Cookies.binarycookies"),
            File(home, "Library/Cookies/Cookies.binarycookies"),
        )
        val cookieReadable = cookieFiles.any { f ->
            runCatching { f.exists() && f.inputStream().use { it.read() >= -1 } }.getOrDefault(false)
        }
        // Either of the two locations is enough, since Safari may keep cookies in the sandbox
        // container or the older path.
        if (cookieReadable) return true

        // Cookie file wasn't readable — fall back to whether ~/Library/Safari
        // can be listed and is non-empty.
        return runCatching {
            val listing = File(home, "Library/Safari")
            // listFiles returns null when the directory cannot be listed, which maps to false, as
            // does an empty directory.
            listing.listFiles()?.isNotEmpty() == true
        }.getOrDefault(false)
    }

    private fun isInstalledMac(browser: String): Boolean {
        val home = System.getProperty("user.home") ?: return false
        return when (browser) {
            "chrome" -> File("/Applications/Google Chrome.app").exists() ||
                File("$home/Applications/Google Chrome.app").exists()
            "safari" -> true  // Safari is part of macOS by definition.
            "firefox" -> File("/Applications/Firefox.app").exists()
            "edge" -> File("/Applications/Microsoft Edge.app").exists()
            "brave" -> File("/Applications/Brave Browser.app").exists()
            else -> false
        }
    }

    private fun isInstalledWindows(browser: String): Boolean {
        val pf = System.getenv("ProgramFiles")
        val pfx86 = System.getenv("ProgramFiles(x86)")
        val local = System.getenv("LOCALAPPDATA")
        // The browser is only checked under these roots; an environment variable that is not set
        // simply drops that root.
        return when (browser) {
            "chrome" -> existsAny(
                pf?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
                pfx86?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
                local?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
            )
            "safari" -> false
            "firefox" -> existsAny(
                pf?.let { "$it\\Mozilla Firefox\\firefox.exe" },
                pfx86?.let { "$it\\Mozilla Firefox\\firefox.exe" },
            )
            "edge" -> existsAny(
                pfx86?.let { "$it\\Microsoft\\Edge\\Application\\msedge.exe" },
                pf?.let { "$it\\Microsoft\\Edge\\Application\\msedge.exe" },
            )
            "brave" -> existsAny(
                pf?.let { "$it\\BraveSoftware\\Brave-Browser\\Application\\brave.exe" },
                local?.let { "$it\\BraveSoftware\\Brave-Browser\\Application\\brave.exe" },
            )
            else -> false
        }
    }

    /**
     * Nulls come from unset environment variables; if every root is missing the result is false.
     */
    private fun existsAny(vararg paths: String?): Boolean = paths.filterNotNull().any { File(it).exists() }
}
