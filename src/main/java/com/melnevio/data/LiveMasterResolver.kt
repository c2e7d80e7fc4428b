/*
 * Turns a page URL into a Resolution. A URL whose path is a single room segment on the known host
 * has that room slug posted to the host's edge endpoint, and the room status and playlist URL are
 * read from the JSON reply. Any other URL becomes UsePageUrl only when a host label matches a
 * supplied plugin name, and Unsupported otherwise. Network access goes through a replaceable fetch
 * function, so resolve can run without a connection.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Resolves a site page URL into either a direct HLS master playlist or a
 * "use the original page URL" instruction for a Streamlink plugin.
 */
object LiveMasterResolver {

    sealed interface Resolution {
        /** The page URL should be handed to a Streamlink plugin as is. */
        data class UsePageUrl(val url: String) : Resolution

        /** Chaturbate edge provided a concrete master playlist. */
        data class Master(val url: String) : Resolution

        /** The edge reported a room status other than "public". */
        data class NotLive(val status: String) : Resolution

        /** No known provider. */
        data object Unsupported : Resolution
    }

    /**
     * These are first path segments that name site sections rather than rooms. They are compared
     * after lowercasing, so "Tags" is rejected too.
     */
    private val NON_ROOM_PATHS = setOf(
        "tag", "tags", "male-cams", "female-cams", "couple-cams", "trans-cams",
        "privateshows", "affiliates", "security", "accounts", "api", "terms",
        "privacy",
    )

    private const val EDGE_USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0 Safari/537.36"

    /**
     * Returns the room slug of a Chaturbate room URL, or null when the URL is
     * not a single-segment room path.
     */
    fun chaturbateRoomSlug(url: String): String? {
        if (!url.contains("chaturbate.com", ignoreCase = true)) return null
        val path = url.substringAfter("chaturbate.com", "")
            .substringBefore('?')
            .substringBefore('#')
            .trim('/')
        if (path.isBlank() || '/' in path) return null
        val slug = path.lowercase(Locale.ROOT)
        if (slug in NON_ROOM_PATHS) return null
        // The returned slug keeps its original case and may hold only letters, digits, '_' and
        // '-'.
        return path.takeIf { it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
    }

    /** Parses Chaturbate's edge-JSON response. */
    fun parseEdgeResponse(json: String?): Resolution {
        if (json.isNullOrBlank()) return Resolution.Unsupported
        // The reply is scanned with regexes rather than parsed. The first "url" key anywhere in
        // the text wins, and an escaped quote ends a value early.
        val status = Regex("\"room_status\"\\s*:\\s*\"([^\"]*)\"")
            .find(json)?.groupValues?.get(1)
        val url = Regex("\"url\"\\s*:\\s*\"([^\"]*)\"")
            .find(json)?.groupValues?.get(1)?.replace("\\/", "/")
        // A non-public status wins even when a url is present. A missing status with a url still
        // yields Master.
        if (status != null && status != "public") return Resolution.NotLive(status)
        if (url.isNullOrBlank()) return Resolution.Unsupported
        return Resolution.Master(url)
    }

    /**
     * Live status from an edge-JSON reply for the probe: public is LIVE; private, hidden,
     * password and away are NOT_PUBLIC; offline is OFFLINE; anything else (or no reply) is null.
     */
    fun chaturbateProbeStatus(json: String?): LiveProbeStatus? {
        if (json.isNullOrBlank()) return null
        val status = Regex("\"room_status\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
        return when (status) {
            "public" -> LiveProbeStatus.LIVE
            "private", "hidden", "password", "away" -> LiveProbeStatus.NOT_PUBLIC
            "offline" -> LiveProbeStatus.OFFLINE
            else -> null
        }
    }

    /** True when a label of the page host matches one of the plugin names. */
    fun hasStreamlinkPlugin(url: String, pluginNames: Set<String>): Boolean {
        val host = runCatching { URL(url).host }.getOrNull()?.lowercase(Locale.ROOT)
            ?: return false
        return host.split('.').any { part ->
            part.isNotBlank() &&
                part != "www" &&
                pluginNames.any { it.equals(part, ignoreCase = true) }
        }
    }

    fun resolve(
        pageUrl: String,
        pluginNames: Set<String>,
        fetchEdgeJson: (String) -> String? = ::fetchChaturbateEdge,
    ): Resolution {
        // A room URL returns here even when the fetch yields null, so it never reaches the plugin
        // check.
        chaturbateRoomSlug(pageUrl)?.let { slug ->
            return parseEdgeResponse(fetchEdgeJson(slug))
        }
        return if (hasStreamlinkPlugin(pageUrl, pluginNames)) {
            Resolution.UsePageUrl(pageUrl)
        } else {
            Resolution.Unsupported
        }
    }

    /**
     * Any exception, including a timeout or an error status that makes inputStream throw, becomes
     * null, which parseEdgeResponse maps to Unsupported.
     */
    fun fetchChaturbateEdge(roomSlug: String): String? = runCatching {
        val conn = (URL("https://chaturbate.com/get_edge_hls_url_ajax/")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            setRequestProperty("User-Agent", EDGE_USER_AGENT)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        // The form body is written and closed before inputStream is read, which requires doOutput
        // to be set first.
        conn.outputStream.use {
            it.write(
                "room_slug=${URLEncoder.encode(roomSlug, "UTF-8")}&bandwidth=high"
                    .toByteArray()
            )
        }
        conn.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()
}
