/*
 * Parses a media tool's JSON dump and error text into domain results without a JSON library, using
 * regexes and bracket counting. parseJsonFormats is the entry for successful output: it reads the
 * title, live flag and thumbnail, and hands the text to parseFormatsFromJson, which cuts out each
 * format object, converts it with parseFormatFromJson, then filters and ranks the results.
 * classifyErrorCode maps failure text to an error code by substring checks. The decode helpers
 * undo JSON string escapes and HTML entities, and the class keeps no state between calls.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.isRateLimited

class YtDlpDownloader : Downloader {

    /**
     * Branches are tried top to bottom, so order matters. The Safari cookie case must come before
     * the general cookie case, because any text that matches it also matches the general one. All
     * checks are case-sensitive, and anything unmatched falls back to QUERY_FAILED.
     */
    private fun classifyErrorCode(output: String): DownloadErrorCode {
        return when {
            output.isRateLimited() -> DownloadErrorCode.RATE_LIMITED
            output.contains("Operation not permitted") && output.contains("Cookies") && output.contains("Safari") -> DownloadErrorCode.COOKIE_ACCESS_SAFARI
            output.contains("Operation not permitted") && output.contains("Cookies") -> DownloadErrorCode.COOKIE_ACCESS
            output.contains("database is locked") || (output.contains("Could not copy") && output.contains("cookie")) -> DownloadErrorCode.BROWSER_RUNNING
            output.contains("Sign in") || output.contains("login") || output.contains("logged-in") -> DownloadErrorCode.LOGIN_REQUIRED
            output.contains("Private video") || output.contains("private video") -> DownloadErrorCode.PRIVATE_VIDEO
            else -> DownloadErrorCode.QUERY_FAILED
        }
    }

    private fun parseThumbnailUrl(jsonOutput: String): String? {
        // Takes the first "thumbnail" key anywhere in the text. The group accepts escaped
        // characters, so a value containing \" is captured whole rather than cut short.
        val thumbnailMatch = Regex("\"thumbnail\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(jsonOutput)
        return thumbnailMatch?.groupValues?.get(1)?.let { raw ->
            val cleaned = raw.replace("\\/", "/")
            // Returns null when no key is found or when the decoded value does not start with
            // http.
            decodeUnicodeEscapes(cleaned).takeIf { it.startsWith("http") }
        }
    }

    private fun parseJsonFormats(jsonOutput: String): FormatQueryResult {
        // Any exception during parsing becomes a QUERY_FAILED error carrying the exception
        // message, so this method never throws.
        return try {
            // 간단한 정규식 기반 JSON 파싱
            val videoTitle = Regex("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(jsonOutput)
                ?.groupValues?.get(1)
                ?.let { decodeUnicodeEscapes(it) }
                ?.let { decodeHtmlEntities(it) }
            val isLive = jsonOutput.parseIsLive()
            val formats = parseFormatsFromJson(jsonOutput)
            
            if (formats.isNotEmpty()) {
                // The thumbnail is read only when at least one format survived, because the error
                // result has no place for it.
                val thumbnailUrl = parseThumbnailUrl(jsonOutput)
                FormatQueryResult.Success(formats, videoTitle, isLive = isLive, thumbnailUrl = thumbnailUrl)
            } else {
                FormatQueryResult.Error("사용 가능한 포맷이 없습니다.", DownloadErrorCode.NO_FORMATS)
            }
        } catch (e: Exception) {
            FormatQueryResult.Error("JSON 파싱 오류: ${e.message}", DownloadErrorCode.QUERY_FAILED)
        }
    }

    /**
     * Returns at most one format per height plus a single audio-only entry. Within a group, a
     * format with audio beats one without, and then higher fps wins. For example, at height 1080 a
     * 30 fps format with audio beats a 60 fps format without audio. The final list is sorted by
     * height, highest first.
     */
    private fun parseFormatsFromJson(jsonOutput: String): List<VideoFormat> {
        val formats = mutableListOf<VideoFormat>()

        // formats 배열을 찾기
        val formatsStartIndex = jsonOutput.indexOf("\"formats\"")
        if (formatsStartIndex == -1) {
            return emptyList()
        }
        // The scan starts at the first '[' after the first "formats" key, so the key must be
        // followed by its array.
        val arrayStartIndex = jsonOutput.indexOf("[", formatsStartIndex)
        if (arrayStartIndex == -1) {
            return emptyList()
        }

        // 괄호 매칭으로 배열 안의 각 포맷 객체를 추출하고 배열 끝에서 멈춤
        var bracketCount = 0
        var inObject = false
        var objectStart = -1

        for (i in arrayStartIndex until jsonOutput.length) {
            when (jsonOutput[i]) {
                '[' -> bracketCount++
                ']' -> {
                    bracketCount--
                    if (bracketCount == 0) {
                        // Depth returns to 0 only at the array's own closing ']', which ends the
                        // scan before any later keys are read.
                        break
                    }
                }
                '{' -> {
                    if (bracketCount == 1 && !inObject) {
                        inObject = true
                        objectStart = i
                    }
                    bracketCount++
                }
                '}' -> {
                    bracketCount--
                    if (bracketCount == 1 && inObject) {
                        inObject = false
                        // The substring includes both braces, so the field regexes run on exactly
                        // one format object.
                        val formatJson = jsonOutput.substring(objectStart, i + 1)
                        val format = parseFormatFromJson(formatJson)
                        if (format != null) {
                            formats.add(format)
                        }
                    }
                }
            }
        }
        
        // 필터링 및 정렬
        return formats
            .filter { format ->
                // "mhtml" (Storyboard) 및 WEBM 비디오 등 불필요한 포맷 제외
                format.extension !in listOf("mhtml", "storyboard") &&
                    !format.note.contains("storyboard", ignoreCase = true) &&
                    !format.resolution.contains("storyboard", ignoreCase = true) &&
                    // WEBM 포맷의 경우 오디오 전용 포맷만 허용
                    (format.extension != "webm" || format.isAudioOnly)
            }
            .groupBy {
                // 비디오는 해상도(높이), 오디오는 특수 키로 그룹화하여 최고 아이템만 선택
                if (it.isAudioOnly) "audio" else it.height.toString()
            }
            .values.map { formatList ->
                // 그룹 내에서 가장 좋은 포맷 선택
                formatList.sortedWith(
                    compareByDescending<VideoFormat> { it.hasAudio }.thenByDescending { it.fps ?: 0 }
                ).first()
            }
            .sortedWith(compareByDescending<VideoFormat> { it.height }.thenByDescending { it.fps ?: 0 })
    }
    
    private fun parseFormatFromJson(formatJson: String): VideoFormat? {
        return try {
            // An object with no format_id yields null and is dropped by the caller. The other
            // fields fall back to defaults instead.
            val formatId = Regex("\"format_id\"\\s*:\\s*\"([^\"]+)\"").find(formatJson)?.groupValues?.get(1) ?: return null
            val extension = Regex("\"ext\"\\s*:\\s*\"([^\"]+)\"").find(formatJson)?.groupValues?.get(1) ?: ""
            // Width and height default to 0 when absent or not a plain integer, for example a JSON
            // null.
            val width = Regex("\"width\"\\s*:\\s*(\\d+)").find(formatJson)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val height = Regex("\"height\"\\s*:\\s*(\\d+)").find(formatJson)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // An exact filesize is preferred. Otherwise filesize_approx is used and may be
            // decimal, so it is truncated: 1234.7 becomes 1234.
            val filesize = Regex("\"filesize\"\\s*:\\s*(\\d+)").find(formatJson)?.groupValues?.get(1)?.toLongOrNull()
                ?: Regex("\"filesize_approx\"\\s*:\\s*(\\d+\\.?\\d*)").find(formatJson)?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()
            
            val vcodec = Regex("\"vcodec\"\\s*:\\s*\"([^\"]+)\"").find(formatJson)?.groupValues?.get(1)
            val acodec = Regex("\"acodec\"\\s*:\\s*\"([^\"]+)\"").find(formatJson)?.groupValues?.get(1)
            // Fractional frame rates are truncated, so 29.97 becomes 29.
            val fps = Regex("\"fps\"\\s*:\\s*(\\d+\\.?\\d*)").find(formatJson)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()
            
            // A missing codec field and the literal "none" both mean the stream is absent.
            val hasVideo = vcodec != null && vcodec != "none"
            val hasAudio = acodec != null && acodec != "none"
            
            val filesizeStr = filesize?.let { formatFileSize(it) }
            // Gives "1920x1080" when both dimensions are known, "audio" for audio-only formats,
            // and an empty string otherwise.
            val resolution = when {
                width > 0 && height > 0 -> "${width}x${height}"
                hasAudio && !hasVideo -> "audio"
                else -> ""
            }
            
            VideoFormat(
                formatId = formatId,
                extension = extension,
                resolution = resolution,
                filesize = filesizeStr,
                note = "",
                hasVideo = hasVideo,
                hasAudio = hasAudio,
                height = height,
                fps = fps,
                vcodec = vcodec,
                acodec = acodec
            )
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Uses binary units with one decimal place: 1536 gives 1.5KiB and 500 gives "500 B".
     * String.format uses the default locale, so the decimal separator can differ.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 * 1024 -> "%.1fGiB".format(bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> "%.1fMiB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.1fKiB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    private fun decodeHtmlEntities(input: String): String =
        input
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
            .replace(Regex("&#(\\d+);")) { match ->
                match.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: match.value
            }
            .replace(Regex("&#x([0-9a-fA-F]+);")) { match ->
                match.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: match.value
            }

    private fun decodeUnicodeEscapes(input: String): String {
        val unicodeRegex = Regex("\\\\u([0-9a-fA-F]{4})")
        return input
            .replace(unicodeRegex) { match ->
                match.groupValues[1].toInt(16).toChar().toString()
            }
            .replace("\\\"", "\"")
            .replace("\\/", "/")
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
    }

}
