package com.melnevio.data

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Monitors the system clipboard for http/https URLs.
 *
 * Each "tick" (500ms) reads the clipboard. When the text differs from the last
 * value we handled and is a single URL, it is emitted on [detectedUrls] and as a
 * [ClipboardContent.Url] on [detectedContent].
 *
 * De-duplication rules:
 *   - Same value re-clipped: ignored
 *   - Any new non-blank value advances lastClipboardContent, so re-copying the
 *     same value without changing it stays silent
 */
class ClipboardMonitor {
    /**
     * Dispatchers.IO because clipboard reads can block; SupervisorJob keeps one failed child from
     * cancelling the scope, so startMonitoring can launch again later.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var monitorJob: Job? = null
    private var lastClipboardContent = ""

    private val _detectedUrls = MutableSharedFlow<String>()
    /** URL-only stream. */
    val detectedUrls: SharedFlow<String> = _detectedUrls.asSharedFlow()

    private val _detectedContent = MutableSharedFlow<ClipboardContent>()
    /** Typed content stream. */
    val detectedContent: SharedFlow<ClipboardContent> = _detectedContent.asSharedFlow()

    private var isMonitoring = false

    fun startMonitoring() {
        // A second call while running is a no-op, so only one polling loop ever exists.
        if (isMonitoring) return
        isMonitoring = true

        // Seed lastClipboardContent with whatever's already on the clipboard so
        // content present before monitoring started isn't reported.
        lastClipboardContent = getClipboardText() ?: ""

        monitorJob = scope.launch {
            // Checking isMonitoring as well as isActive lets stopMonitoring end the loop at the
            // next tick even if cancellation is not yet seen.
            while (isActive && isMonitoring) {
                try {
                    val currentContent = getClipboardText()
                    // Null (non-text or read error) and blank values leave lastClipboardContent
                    // unchanged, so copying an image and then the earlier URL again stays silent.
                    if (currentContent != null &&
                        currentContent != lastClipboardContent &&
                        currentContent.isNotBlank()
                    ) {
                        // Advanced before the URL check, so a non-URL copy also resets
                        // de-duplication: URL A, then text, then URL A again emits A twice.
                        lastClipboardContent = currentContent

                        // URLs are emitted on both streams.
                        val url = clipboardUrlOrNull(currentContent)
                        if (url != null) {
                            // These flows have no replay or buffer, so emit suspends until every
                            // current subscriber takes the value and is dropped when none is
                            // subscribed.
                            _detectedUrls.emit(url)
                            _detectedContent.emit(ClipboardContent.Url(url))
                        }
                    }
                } catch (_: Exception) {
                    // Clipboard access errors are ignored.
                }

                // Polling interval; the loop body runs about twice per second while monitoring.
                delay(500)
            }
        }
    }

    fun stopMonitoring() {
        // Cleared before cancel so the loop condition fails even if the job is mid-delay.
        isMonitoring = false
        monitorJob?.cancel()
        monitorJob = null
    }

    fun dispose() {
        stopMonitoring()
        // After this the scope is cancelled, so a later startMonitoring launches a job that never
        // runs.
        scope.cancel()
    }

    /** Reads the string flavor of the clipboard, or null on errors / non-text content. */
    private fun getClipboardText(): String? =
        try {
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            // Checking the flavor first avoids an exception for non-text content such as images or
            // files.
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                clipboard.getData(DataFlavor.stringFlavor) as? String
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
}
