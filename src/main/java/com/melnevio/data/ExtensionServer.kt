/*
 * Runs a small HTTP server on loopback that a browser extension calls to hand work to the desktop
 * app. /ping reports that the app is up. /detected and /download decode a JSON body and pass its
 * fields to constructor callbacks on the Main dispatcher. /watch calls its handler synchronously
 * and returns the handler's counts. Each handler first adds CORS headers, answers an OPTIONS
 * preflight with 204, and checks the Origin header before acting on a POST. start() creates and
 * binds the server and stop() discards it, and boundPort() reads whichever state is current.
 */
package com.melnevio.data

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * When onVideoDetected is null, /detected still replies ok but forwards nothing. When
 * onWatchRequest is null, /watch is never registered and /ping lists no features.
 */
class ExtensionServer(
    private val onDownloadRequest: (
        url: String, 
        referer: String?, 
        fileName: String?,
        isLive: Boolean
    ) -> Unit,
    private val onVideoDetected: ((url: String, host: String, fileName: String?) -> Unit)? = null,
    private val onWatchRequest: ((url: String) -> WatchRequestResult)? = null,
    // The desktop app version reported by GET /ping.
    private val appVersion: String = "",
    private val port: Int = 52525
) {
    /**
     * Null until start() succeeds and again after stop(); boundPort() falls back to the configured
     * port while it is null.
     */
    private var server: HttpServer? = null
    /**
     * ignoreUnknownKeys lets the extension send extra fields without causing a 400. encodeDefaults
     * makes /ping include its default status and version values, which would otherwise be left
     * out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Only url is required, so a body without it fails to decode and gets a 400. A missing isLive
     * is treated as false.
     */
    @Serializable
    private data class DownloadRequest(
        val url: String,
        val referer: String? = null,
        val fileName: String? = null,
        val cookie: String? = null,
        val isLive: Boolean? = null
    )

    /**
     * Only url is required; a body without it fails to decode and is answered with a 400.
     */
    @Serializable
    private data class DetectedVideo(
        val url: String,
        val type: String? = null,
        val tabUrl: String? = null,
        val size: String? = null,
        val fileName: String? = null
    )

    // Returned by GET /ping: the app version and the optional endpoints this server offers.
    @Serializable
    private data class PingResponse(
        val status: String = "ok",
        val version: String = "1.0.0",
        val appVersion: String,
        val features: List<String>
    )

    // /watch request body: {"url": "..."}.
    @Serializable
    private data class WatchRequest(val url: String)

    /**
     * Mirrors WatchRequestResult; status is derived from whether error is null.
     */
    @Serializable
    private data class WatchResponse(
        val status: String,
        val error: String?,
        val added: Int,
        val duplicate: Int,
        val invalid: Int
    )

    // The port the server actually bound, or the configured port when it is not running.
    fun boundPort(): Int = server?.address?.port ?: port

    // Bind strictly to loopback. The server has no authentication and its CORS is `*`.
    fun start() {
        // A bind failure, such as the port already being in use, is only printed. server then
        // stays null, so boundPort() returns the configured port.
        try {
            // Backlog 0 asks the JDK to use its default queue length.
            val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            
            // Ping endpoint - check if app is running. Also reports the app version and whether
            // the /watch endpoint is available.
            srv.createContext("/ping") { exchange ->
                handleCors(exchange)
                // -1 tells HttpExchange that the response has no body.
                if (exchange.requestMethod == "OPTIONS") {
                    exchange.sendResponseHeaders(204, -1)
                } else {
                    // Lists "watch" exactly when /watch is registered below, because both depend
                    // on onWatchRequest being non-null.
                    val response = json.encodeToString(PingResponse(
                        appVersion = appVersion,
                        features = if (onWatchRequest != null) listOf("watch") else emptyList()
                    ))
                    sendJsonResponse(exchange, 200, response)
                }
            }

            // Detected video endpoint - extension scan result
            srv.createContext("/detected") { exchange ->
                handleCors(exchange)
                if (exchange.requestMethod == "OPTIONS") {
                    exchange.sendResponseHeaders(204, -1)
                    // Without this return, control would reach the 405 branch and send headers a
                    // second time, which HttpExchange rejects.
                    return@createContext
                }
                if (exchange.requestMethod == "POST") {
                    // The check runs after the preflight, so an OPTIONS request from any origin
                    // succeeds and only the POST itself is refused.
                    if (rejectForeignOrigin(exchange, "/detected")) return@createContext
                    try {
                        val body = exchange.requestBody.bufferedReader().readText()
                        val req = json.decodeFromString<DetectedVideo>(body)
                        onVideoDetected?.let { callback ->
                            CoroutineScope(Dispatchers.Main).launch {
                                // The host is passed as an empty string and fileName as null,
                                // whatever the body contained.
                                callback(req.url, "", null)
                            }
                        }
                        // The reply does not wait for the launched callback, so "ok" means the URL
                        // was queued, not that it was handled.
                        val response = """{"status":"ok","message":"Video detected"}"""
                        sendJsonResponse(exchange, 200, response)
                    } catch (e: Exception) {
                        // A null message becomes the text "null". encodeToString turns the text
                        // into a quoted, escaped JSON string, so a message containing a double
                        // quote still produces valid JSON.
                        val response = """{"status":"error","message":${json.encodeToString(e.message.toString())}}"""
                        sendJsonResponse(exchange, 400, response)
                    }
                } else {
                    // Any method other than OPTIONS or POST, for example GET, gets a 405 with no
                    // body.
                    exchange.sendResponseHeaders(405, -1)
                }
            }
            
            srv.createContext("/download") { exchange ->
                handleCors(exchange)
                if (exchange.requestMethod == "OPTIONS") {
                    exchange.sendResponseHeaders(204, -1)
                    return@createContext
                }
                if (exchange.requestMethod == "POST") {
                    if (rejectForeignOrigin(exchange, "/download")) return@createContext
                    try {
                        val body = exchange.requestBody.bufferedReader().readText()
                        val req = json.decodeFromString<DownloadRequest>(body)
                        // Log the handoff, truncated; only whether a cookie was sent, not its value.
                        DebugLog.log(
                            "ExtensionServer",
                            "/download received: url=${DebugLog.brief(req.url, 200)} " +
                                "fileName=${DebugLog.brief(req.fileName, 120)} " +
                                "referer=${DebugLog.brief(req.referer, 200)} " +
                                "cookie=${if (req.cookie.isNullOrEmpty()) "none" else "present"} " +
                                "isLive=${req.isLive}"
                        )
                        // Dispatching to Main runs the app callback off the server thread, and
                        // this reply is sent without waiting for it.
                        CoroutineScope(Dispatchers.Main).launch {
                            onDownloadRequest(
                                req.url,
                                req.referer,
                                req.fileName,
                                req.isLive ?: false
                            )
                        }
                        val response = """{"status":"ok","message":"Download started"}"""
                        sendJsonResponse(exchange, 200, response)
                    } catch (e: Exception) {
                        val response = """{"status":"error","message":${json.encodeToString(e.message.toString())}}"""
                        sendJsonResponse(exchange, 400, response)
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1)
                }
            }

            // Watch-list add; only registered when a handler was given.
            onWatchRequest?.let { handler ->
                srv.createContext("/watch") { exchange ->
                    handleWatch(exchange, handler)
                }
            }

            // A null executor selects the JDK default, which runs every handler on the single
            // thread created by start(). Exchanges are therefore handled one at a time, and a slow
            // /watch handler delays the other endpoints.
            srv.executor = null
            srv.start()
            // Assigned only after start() succeeds, so a failed start leaves server null.
            server = srv
            println("Extension server started on port $port")
        } catch (e: Exception) {
            println("Failed to start extension server: ${e.message}")
        }
    }
    
    fun stop() {
        // A delay of 0 stops the server immediately, without waiting for exchanges that are in
        // progress.
        server?.stop(0)
        server = null
        println("Extension server stopped")
    }

    // POST /watch — forward one channel URL to add to the watch list. Requests carrying an Origin
    // header must come from a Chrome extension; requests without an Origin header are accepted.
    private fun handleWatch(exchange: HttpExchange, handler: (String) -> WatchRequestResult) {
        handleCors(exchange)
        // Validation and handler failures still return HTTP 200, with the problem carried in the
        // body. Only a refused origin gets a 403 and an undecodable body a 400.
        when (exchange.requestMethod) {
            "OPTIONS" -> exchange.sendResponseHeaders(204, -1)
            "POST" -> {
                val origin = exchange.requestHeaders.getFirst("Origin")
                // Uses the same rule as rejectForeignOrigin, but the reply carries an "error" code
                // instead of a "message".
                if (origin != null && !origin.startsWith("chrome-extension://")) {
                    DebugLog.log("ExtensionServer", "/watch rejected: origin=${DebugLog.brief(origin, 120)}")
                    sendJsonResponse(exchange, 403, """{"status":"error","error":"FORBIDDEN"}""")
                    return
                }
                val req = try {
                    val body = exchange.requestBody.bufferedReader().readText()
                    json.decodeFromString<WatchRequest>(body)
                } catch (e: Exception) {
                    sendJsonResponse(exchange, 400, """{"status":"error","error":"BAD_REQUEST"}""")
                    return
                }
                val url = req.url.trim()
                DebugLog.log("ExtensionServer", "/watch received: url=${DebugLog.brief(url, 200)}")
                val result = if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    WatchRequestResult("INVALID_URL", 0, 0, 0)
                } else {
                    try {
                        // Runs synchronously on the server thread, because its counts go into this
                        // response.
                        handler(url)
                    } catch (e: Exception) {
                        DebugLog.log("ExtensionServer", "/watch failed: ${e.message}")
                        WatchRequestResult("FAILED", 0, 0, 0)
                    }
                }
                // status is "ok" only when error is null. For example, a thrown handler produces
                // {"status":"error","error":"FAILED","added":0,"duplicate":0,"invalid":0}.
                val response = json.encodeToString(WatchResponse(
                    status = if (result.error == null) "ok" else "error",
                    error = result.error,
                    added = result.added,
                    duplicate = result.duplicate,
                    invalid = result.invalid
                ))
                sendJsonResponse(exchange, 200, response)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }
    
    // Requests carrying an Origin header must come from a Chrome extension; requests without an
    // Origin header are accepted. Sends a 403 and returns true when the request is refused.
    private fun rejectForeignOrigin(exchange: HttpExchange, path: String): Boolean {
        // A request without an Origin header, such as one from a command-line client, is accepted.
        val origin = exchange.requestHeaders.getFirst("Origin") ?: return false
        if (origin.startsWith("chrome-extension://")) return false
        DebugLog.log("ExtensionServer", "$path rejected: origin=${DebugLog.brief(origin, 120)}")
        sendJsonResponse(exchange, 403, """{"status":"error","message":"Forbidden"}""")
        return true
    }

    private fun handleCors(exchange: HttpExchange) {
        exchange.responseHeaders.apply {
            // A wildcard origin lets any page read the replies, which is why POSTs also check the
            // Origin header.
            add("Access-Control-Allow-Origin", "*")
            add("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            add("Access-Control-Allow-Headers", "Content-Type")
        }
    }

    private fun sendJsonResponse(exchange: HttpExchange, statusCode: Int, response: String) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        // The declared length is a byte count, so replies with non-ASCII text still get a correct
        // Content-Length.
        val bytes = response.toByteArray()
        exchange.sendResponseHeaders(statusCode, bytes.size.toLong())
        // Closing the body stream completes the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }
}
