/*
 * Turns a text listing of formats, as printed by yt-dlp, into a deduplicated and sorted list of
 * VideoFormat entries. parseFormats looks for the table header and parses each row after it with
 * parseFormatLine; if there is no header, it tries every line with parseSimpleFormatLine. Rows are
 * then filtered, grouped by height and extension, cut down to the largest entry per group, and
 * ordered tallest first. An empty result becomes an error with NO_FORMATS.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.Downloader
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.VideoFormat

class YtDlpDownloader : Downloader {

    private fun parseFormats(output: String): FormatQueryResult {
        val formats = mutableListOf<VideoFormat>()
        
        val lines = output.lines()
        // The header is the first line that has both ID and EXT, plus RESOLUTION or FILESIZE.
        val tableStartIndex = lines.indexOfFirst { 
            it.contains("ID") && it.contains("EXT") && (it.contains("RESOLUTION") || it.contains("FILESIZE"))
        }
        if (tableStartIndex != -1) {
            for (i in tableStartIndex + 1 until lines.size) {
                val line = lines[i]
                // Blank lines and the box-drawing rule under the header are skipped. Any other row
                // that fails to parse just yields null.
                if (line.isBlank() || line.startsWith("─")) continue
                
                val format = parseFormatLine(line)
                if (format != null) {
                    formats.add(format)
                }
            }
        } else {
            // With no header, every line is tried, and any line that starts with three
            // whitespace-separated tokens is kept.
            for (line in lines) {
                val format = parseSimpleFormatLine(line)
                if (format != null) {
                    formats.add(format)
                }
            }
        }

        val filteredFormats = formats.filter { format ->
            val shouldExclude = format.extension in listOf("mhtml", "storyboard") ||
            format.note.contains("storyboard", ignoreCase = true) ||
            format.resolution.contains("storyboard", ignoreCase = true)
    
            !shouldExclude
        }

        // Fallback rows all have height 0, so they collapse to one entry per extension.
        val groupedFormats = filteredFormats.groupBy { format ->
            if (!format.isAudioOnly) {
                "${format.height}_${format.extension}" // 높이 + 확장자로 그룹화
            } else {
                "audio_${format.extension}" // 오디오는 확장자만으로 그룹화
            }
        }

        // Only digits and dots are kept, so "12.34MiB" becomes 12.34. A missing or unreadable size
        // counts as 0.0.
        val sizeOf = { f: VideoFormat ->
            f.fileSize?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull() ?: 0.0
        }
        // Audio has height 0, so it sorts last. Ties within the same height are ordered by size.
        val uniqueFormats = groupedFormats.map { (_, formatsInGroup) ->
            formatsInGroup.maxByOrNull(sizeOf) ?: formatsInGroup.first()
        }.sortedWith(compareByDescending<VideoFormat> { it.height }.thenByDescending(sizeOf))

        return if (uniqueFormats.isNotEmpty()) {
            FormatQueryResult.Success(uniqueFormats)
        } else {
            FormatQueryResult.Error("사용 가능한 포맷이 없습니다.", DownloadErrorCode.NO_FORMATS)
        }
    }

    // yt-dlp 포맷 라인 파싱
    private fun parseFormatLine(line: String): VideoFormat? {
        // A row such as "137 mp4 1920x1080 │ 100.5MiB │ avc1" splits into cells. The first cell
        // holds the ID, extension and resolution, and the second holds the size.
        val parts = line.split("│").map { it.trim() }
        if (parts.isEmpty()) return null
        
        val firstPart = parts[0].trim()
        val idExtRes = firstPart.split("\\s+".toRegex())
        if (idExtRes.size < 2) return null
        
        val formatId = idExtRes[0]
        // IDs made only of dashes belong to separator lines.
        if (formatId.isBlank() || formatId.all { it == '-' }) return null
        
        val extension = idExtRes.getOrNull(1) ?: ""
        val resolution = idExtRes.getOrNull(2) ?: ""
        
        val isAudioOnly = resolution.contains("audio", true) || line.contains("audio only", true)
        val isVideoOnly = line.contains("video only", true)
        val height = extractHeight(resolution)
        val fileSize = Regex("""~?\s*([\d.]+\s*[KMGT]?i?B)""", RegexOption.IGNORE_CASE)
            .find(parts.getOrNull(1) ?: "")
            ?.groupValues?.getOrNull(1)?.trim()
        val note = parts.lastOrNull()?.substringAfterLast("│")?.trim() ?: ""
        
        return VideoFormat(
            id = formatId,
            extension = extension,
            resolution = if (isAudioOnly) "audio" else resolution,
            fileSize = fileSize,
            note = note,
            hasAudio = !isAudioOnly,
            isVideoOnly = !isVideoOnly,
            height = if (isAudioOnly) 0 else height
        )
    }

    // 간단한 포맷 라인 파싱 (fallback)
    private fun parseSimpleFormatLine(line: String): VideoFormat? {
        val pattern = Regex("""^(\S+)\s+(\w+)\s+(\d+x\d+|\w+)""")
        val match = pattern.find(line.trim()) ?: return null

        val formatId = match.groupValues[1]
        val extension = match.groupValues[2]
        val resolution = match.groupValues[3]

        val isAudioOnly = resolution.contains("audio", true)
        val isVideoOnly = line.contains("video only", true)

        return VideoFormat(
            id = formatId,
            extension = extension,
            resolution = resolution,
            fileSize = null,
            note = "",
            hasAudio = !isAudioOnly,
            isVideoOnly = !isVideoOnly,
            height = 0
        )
    }
    
    // 해상도에서 높이 추출
    private fun extractHeight(resolution: String): Int {
        // For "1920x1080", group 2 gives 1080. For "720p", group 2 is empty, so group 1 gives 720.
        // Anything else gives 0.
        val heightPattern = Regex("""(\d+)(?:x(\d+)|p)""")
        val match = heightPattern.find(resolution)
        return if (match != null) {
            match.groupValues[2].toIntOrNull() ?: match.groupValues[1].toIntOrNull() ?: 0
        } else {
            0
        }
    }

}
