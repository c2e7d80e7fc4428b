package com.melnevio.version

import com.melnevio.data.DebugLog
import com.melnevio.license.LicenseConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Asks the program's server for the latest version (`GET /api/v1/version` on [baseUrl]) and
 * downloads the installer it names. [baseUrl] defaults to the licence server's, as in
 * [com.melnevio.diagnostics.HttpDiagnosticsClient].
 */
class VersionService(
    private val baseUrl: String = LicenseConfig.getServerUrl(),
    private val currentVersion: String = CURRENT_VERSION,
    private val downloadDir: File = File(System.getProperty("java.io.tmpdir"), "svd-update"),
    private val connectTimeoutMs: Int = LicenseConfig.SERVER_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = LicenseConfig.SERVER_READ_TIMEOUT_MS,
) {

    /** Fetches the version information; no answer or an unusable one means no update. */
    suspend fun checkForUpdate(): VersionCheckResult = withContext(Dispatchers.IO) {
        try {
            val conn = openOk("${baseUrl.trimEnd('/')}$PATH")
                ?: return@withContext VersionCheckResult(success = false, error = "no answer")
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val info = parseVersionInfo(body)
                ?: return@withContext VersionCheckResult(success = false, error = "unusable answer")
            VersionCheckResult(
                success = true,
                versionInfo = info,
                updateAvailable = isNewer(info.latestVersion, currentVersion),
                isForceUpdate = isNewer(info.minimumVersion, currentVersion),
            )
        } catch (e: Exception) {
            DebugLog.log("update", "version check failed: ${e.javaClass.simpleName}: ${e.message}")
            VersionCheckResult(success = false, error = e.javaClass.simpleName)
        }
    }

    /**
     * Downloads [VersionInfo.installerUrl] into the download folder, reporting progress 0..1
     * (only when the server sends a length). Returns the file, or null on any failure.
     */
    suspend fun downloadInstaller(versionInfo: VersionInfo, onProgress: (Float) -> Unit): File? =
        withContext(Dispatchers.IO) {
            var file: File? = null
            try {
                val conn = openOk(versionInfo.installerUrl) ?: return@withContext null
                val total = conn.contentLengthLong
                downloadDir.mkdirs()
                val target = File(downloadDir, installerFileName(versionInfo.installerUrl))
                file = target
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                onProgress(1f)
                DebugLog.log("update", "installer downloaded: ${target.absolutePath}")
                target
            } catch (e: Exception) {
                DebugLog.log("update", "installer download failed: ${e.javaClass.simpleName}: ${e.message}")
                file?.delete()
                null
            }
        }

    /** GET [url]; the connection when it answers 2xx, else null (the status is logged). */
    private fun openOk(url: String): HttpURLConnection? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
        }
        val code = conn.responseCode
        if (code in 200..299) return conn
        runCatching { conn.errorStream?.close() }
        DebugLog.log("update", "GET $url: HTTP $code")
        return null
    }

    companion object {
        const val PATH = "/api/v1/version"

        /** The version this build shows and reports. */
        const val CURRENT_VERSION = "3.0.18"

        /** Reads the server's answer; null without a latest_version or on a parse error. */
        fun parseVersionInfo(body: String): VersionInfo? = runCatching {
            val obj = Json.parseToJsonElement(body).jsonObject
            fun field(name: String) = obj[name]?.jsonPrimitive?.contentOrNull.orEmpty()
            val latest = field("latest_version").takeIf { it.isNotBlank() } ?: return null
            VersionInfo(
                latestVersion = latest,
                minimumVersion = field("minimum_version"),
                downloadUrl = field("download_url"),
                installerUrl = field("installer_url"),
                releaseNotes = field("release_notes"),
            )
        }.getOrNull()

        /** True when dotted version [candidate] is above [current]; missing or non-numeric parts count as 0. */
        fun isNewer(candidate: String, current: String): Boolean {
            val a = parts(candidate)
            val b = parts(current)
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }

        private fun parts(version: String): List<Int> =
            version.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

        private fun installerFileName(url: String): String =
            runCatching { URI(url).path.substringAfterLast('/') }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "svd-installer"
    }
}
