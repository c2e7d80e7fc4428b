package com.melnevio.data

/**
 * Browser cookie arguments for a yt-dlp run. The browser's cookie store is passed as
 * `--cookies-from-browser`; no extension cookies are kept anywhere yet, so nothing needs cleaning
 * up on [close].
 */
class CookieArgs private constructor(val args: List<String>) : AutoCloseable {

    override fun close() {}

    companion object {
        /** Cookie arguments for [urls] taken from [browser]. */
        fun build(urls: List<String>, browser: String, allowExtensionCookies: Boolean = true): CookieArgs =
            CookieArgs(listOf("--cookies-from-browser", browser))

        /** Whether [build] would use cookies sent by the browser extension: never, as none are kept. */
        fun willUseExtensionCookies(urls: List<String>, browser: String): Boolean = false
    }
}
