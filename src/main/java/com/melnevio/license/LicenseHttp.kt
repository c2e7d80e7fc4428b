package com.melnevio.license

import com.melnevio.data.DebugLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Lenient JSON for server replies: unknown keys are ignored. */
internal val licenseJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The HTTP status and the body text of one reply. */
internal class HttpReply(val code: Int, val body: String)

/**
 * POSTs [payload] as JSON to [baseUrl] + [path]. Returns the status and body for any HTTP answer
 * (2xx or not), or null when no answer came (connection, timeout, bad URL).
 */
internal suspend fun postJson(
    baseUrl: String,
    path: String,
    payload: JsonObject,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
): HttpReply? = withContext(Dispatchers.IO) {
    try {
        val conn = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
        }
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        HttpReply(code, body)
    } catch (e: Exception) {
        DebugLog.log("License", "POST $path failed: ${e.javaClass.simpleName}: ${e.message}")
        null
    }
}

/** Decodes [body] as [T], or null when it is not such a JSON object. */
internal inline fun <reified T> decodeOrNull(body: String): T? =
    runCatching { licenseJson.decodeFromString<T>(body) }.getOrNull()
