/*
 * Bundles the inputs for one download run; url and outputDir are required, and every other setting
 * defaults to null or false.
 */
package com.melnevio.domain

data class DownloadOptions(
    val url: String,
    val outputDir: String,
    val fileName: String? = null,
    val referer: String? = null,
    val userAgent: String? = null,
    val formatId: String? = null,
    val isVideoOnly: Boolean = false,
    val isAudioOnly: Boolean = false,
    val formatHasAudio: Boolean = false,
    val browser: String? = null,
    val isLive: Boolean = false,
    val deferRemux: Boolean = false,
    val appendToPath: String? = null
)
