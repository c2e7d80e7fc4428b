/*
 * Value holder pairing an upload URL and HTTP method with headers and an object name.
 */
package com.melnevio.diagnostics

data class UploadTicket(
    val uploadUrl: String,
    val objectName: String,
    val method: String,
    val headers: Map<String, String>,
)
