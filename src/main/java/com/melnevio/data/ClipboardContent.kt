package com.melnevio.data

/**
 * What the clipboard held.
 */
sealed class ClipboardContent {
    /** A URL taken from the clipboard. */
    data class Url(val url: String) : ClipboardContent()
}
