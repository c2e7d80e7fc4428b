/*
 * Turns the JSON text describing one video into a FormatQueryResult using regular expressions and
 * a hand-written bracket scan, not a JSON library. parseJsonFormats is the entry point: it reads
 * the title, the live flag, the format list and the thumbnail, and it turns any exception into an
 * error result. parseFormatsFromJson cuts the formats array into per-format object strings, and
 * parseFormatFromJson maps each one to a VideoFormat. The two decode helpers clean up escaped
 * strings. No state is kept between calls.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat

class YtDlpDownloader : Downloader {
    // --- JSON 파서 헬퍼 함수들 ---

    private fun parseThumbnailUrl(jsonOutput: String): String? {
        // The group accepts escaped characters such as \" so that a quote inside the value does
        // not end the match; only the first "thumbnail" key in the text is used.
        val regex = """"thumbnail"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex()
        val match = regex.find(jsonOutput)
        val url = match?.groupValues?.get(1)?.replace("\\/", "/")
        // Gives null unless the decoded value starts with "http", so a missing or non-URL
        // thumbnail produces no URL.
        return url?.let { decodeUnicodeEscapes(it) }?.takeIf { it.startsWith("http") }
    }

    private fun parseJsonFormats(jsonOutput: String): FormatQueryResult {
        return try {
            val titleMatch =
                """"title"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex().find(jsonOutput)
            // JSON escapes are decoded before HTML entities, so an escaped ampersand becomes &
            // before any &amp; is replaced.
            val title = titleMatch?.groupValues?.get(1)
                ?.let { decodeUnicodeEscapes(it) }
                ?.let { decodeHtmlEntities(it) }
            val isLive = parseIsLive(jsonOutput)
            val formats = parseFormatsFromJson(jsonOutput)

            // An empty list becomes NO_FORMATS even when a title was found.
            if (formats.isNotEmpty()) {
                FormatQueryResult.Success(
                    formats,
                    title,
                    isLive,
                    parseThumbnailUrl(jsonOutput)
                )
            } else {
                FormatQueryResult.Error("사용 가능한 포맷이 없습니다.", DownloadErrorCode.NO_FORMATS)
            }
        } catch (e: Exception) {
            FormatQueryResult.Error("JSON 파싱 오류: ${e.message}", DownloadErrorCode.QUERY_FAILED)
        }
    }

    private fun parseFormatsFromJson(jsonOutput: String): List<VideoFormat> {
        val formats = mutableListOf<VideoFormat>()

        // Only the first occurrence of the "formats" key is used as the start of the array.
        val formatsStartIndex = jsonOutput.indexOf("\"formats\"")
        if (formatsStartIndex == -1) return emptyList()

        val arrayStartIndex = jsonOutput.indexOf("[", formatsStartIndex)
        if (arrayStartIndex == -1) return emptyList()

        // bracketCount is the nesting depth measured from the formats array's own '['. A depth of
        // 1 means the scan is directly inside the array.
        var bracketCount = 0
        var objectStartIndex = -1

        for (i in arrayStartIndex until jsonOutput.length) {
            val currentChar = jsonOutput[i]

            when (currentChar) {
                '[' -> bracketCount++
                ']' -> {
                    bracketCount--
                    if (bracketCount == 0) break
                }
                '{' -> {
                    // Only an object opened at depth 1 starts a format entry. Nested objects leave
                    // objectStartIndex alone because it is already set.
                    if (bracketCount == 1 && objectStartIndex == -1) {
                        objectStartIndex = i
                    }
                    bracketCount++
                }
                '}' -> {
                    bracketCount--
                    if (bracketCount == 1 && objectStartIndex != -1) {
                        val formatJson = jsonOutput.substring(objectStartIndex, i + 1)
                        parseFormatFromJson(formatJson)?.let { formats.add(it) }
                        objectStartIndex = -1
                    }
                }
            }
        }

        // Drops mhtml and storyboard entries and every webm entry that is not audio-only.
        // Audio-only webm entries are kept.
        val filteredFormats = formats.filter { format ->
            !listOf("mhtml", "storyboard").contains(format.extension) &&
                    !format.note.contains("storyboard", ignoreCase = true) &&
                    !format.resolution.contains("storyboard", ignoreCase = true) &&
                    !(format.extension == "webm" && !format.isAudioOnly)
        }

        // Keeps one format per height and one format for all audio-only entries. Within a group
        // the highest fps wins. Because the sort is stable, a tie keeps the earliest entry, so
        // usually the first audio format listed is kept.
        val uniqueFormats = filteredFormats
            .groupBy { if (it.isAudioOnly) "audio" else it.height.toString() }
            .map { entry ->
                entry.value.sortedWith(
                    compareByDescending<VideoFormat> { it.height }
                        .thenByDescending { it.fps ?: 0 }
                ).first()
            }

        // The final list runs from tallest to shortest. Audio-only entries have height 0, so they
        // usually come last.
        return uniqueFormats.sortedWith(
            compareByDescending<VideoFormat> { it.height }
                .thenByDescending { it.fps ?: 0 }
        )
    }

    private fun parseFormatFromJson(formatJson: String): VideoFormat? {
        return try {
            val formatIdMatch = """"format_id"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            // A format with no format_id is skipped completely.
            val formatId = formatIdMatch?.groupValues?.get(1) ?: return null

            val extMatch = """"ext"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val extension = extMatch?.groupValues?.get(1) ?: ""

            val widthMatch = """"width"\s*:\s*(\d+)""".toRegex().find(formatJson)
            val width = widthMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val heightMatch = """"height"\s*:\s*(\d+)""".toRegex().find(formatJson)
            val height = heightMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val filesizeMatch = """"filesize"\s*:\s*(\d+)""".toRegex().find(formatJson)
            // "filesize" must be followed by a closing quote, so this pattern never matches
            // filesize_approx. When there is no integer filesize, the approximate size is
            // truncated, so 1234.7 becomes 1234.
            val filesize = filesizeMatch?.groupValues?.get(1)?.toLongOrNull()
                ?: """"filesize_approx"\s*:\s*(\d+\.?\d*)""".toRegex().find(formatJson)
                    ?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()

            val vcodecMatch = """"vcodec"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val vcodec = vcodecMatch?.groupValues?.get(1)

            val acodecMatch = """"acodec"\s*:\s*"([^"]+)"""".toRegex().find(formatJson)
            val acodec = acodecMatch?.groupValues?.get(1)

            val fpsMatch = """"fps"\s*:\s*(\d+\.?\d*)""".toRegex().find(formatJson)
            // A fractional frame rate is truncated, so 29.97 becomes 29.
            val fps = fpsMatch?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()

            // A codec counts as present when the field exists and is not "none".
            val isVideo = vcodec != null && vcodec != "none"
            val isAudio = acodec != null && acodec != "none"

            val sizeStr = filesize?.let { formatFileSize(it) }

            // For example, 1920 by 1080 gives "1920x1080". An audio-only format gives "audio", and
            // anything else gives an empty string.
            val resolution = when {
                width > 0 && height > 0 -> "${width}x${height}"
                isAudio && !isVideo -> "audio"
                else -> ""
            }

            VideoFormat(
                formatId,
                extension,
                resolution,
                sizeStr,
                "",
                isVideo,
                isAudio,
                height,
                fps,
                vcodec,
                acodec
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun formatFileSize(bytes: Long): String {
        return when {
            // Uses binary units with one decimal place, so 1572864 bytes becomes "1.5MiB". Values
            // under 1024 are shown as whole bytes.
            bytes >= 1024 * 1024 * 1024 -> "%.1fGiB".format(bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> "%.1fMiB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.1fKiB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    private fun decodeHtmlEntities(input: String): String {
        var result = input
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")

        // Decimal character references such as &#65; become "A". A reference that cannot be parsed
        // is left as it is.
        result =
            """&#(\d+);""".toRegex().replace(result) { match ->
                match.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: match.value
            }
        // Hexadecimal references are read in base 16, so &#x41; also becomes "A".
        result =
            """&#x([0-9a-fA-F]+);""".toRegex()
                .replace(result) { match ->
                    match.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: match.value
                }

        return result
    }

    private fun decodeUnicodeEscapes(input: String): String {
        val pattern = """\\u([0-9a-fA-F]{4})""".toRegex()
        var result = pattern.replace(input) { it.groupValues[1].toInt(16).toChar().toString() }

        result = result
            .replace("\\\"", "\"")
            .replace("\\/", "/")
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")

        return result
    }

}
