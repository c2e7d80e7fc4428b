/*
 * Plain value holder for a license key, device id, app version, OS name and note.
 */
package com.melnevio.diagnostics

data class UploadRequest(
    val licenseKey: String,
    val deviceId: String,
    val appVersion: String,
    val osName: String,
    val note: String,
)
