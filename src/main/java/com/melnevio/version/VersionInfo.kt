package com.melnevio.version

/**
 * 版本信息数据类
 */
data class VersionInfo(
    val latestVersion: String,
    val minimumVersion: String,
    val downloadUrl: String,
    val installerUrl: String,
    val releaseNotes: String
)
