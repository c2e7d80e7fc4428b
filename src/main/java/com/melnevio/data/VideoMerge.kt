package com.melnevio.data

private val DURATION_REGEX = Regex("""Duration:\s*(\d+):(\d{2}):(\d{2})\.(\d{1,3})""")
private val VIDEO_LINE_REGEX = Regex("""Stream #\S+.*?Video:\s*(\w+)(.*)""")
private val AUDIO_LINE_REGEX = Regex("""Stream #\S+.*?Audio:\s*(\w+)(.*)""")
/**
 * Lookarounds keep the match off longer digit runs and hex-like tokens, so only a standalone WxH
 * such as 1920x1080 is taken.
 */
private val RESOLUTION_REGEX = Regex("""(?<![\dx])(\d{2,5})x(\d{2,5})(?![\dx])""")
private val SAMPLE_RATE_REGEX = Regex("""(\d+)\s*Hz,\s*([^,]+)""")
// 픽셀 포맷 추출: 쉼표 뒤에 오는 알려진 형식 접두어(yuv, nv, rgb 등)로 시작하는 토큰만 잡음
private val PIXEL_FORMAT_REGEX =
    Regex(""",\s*((?:yuv|yuvj|nv|p0|rgb|bgr|gray|gbr|ya)[a-z0-9_]*)""")
private val FPS_REGEX = Regex("""([\d.]+)\s*fps""")
private val STREAM_TYPE_REGEX = Regex("""Stream #\S+.*?:\s*(Video|Audio|Subtitle|Data|Attachment):""")

/**
 * `ffmpeg -i FILE` 출력(stream info 블록)에서 병합 가능 여부 판단에 필요한
 * 정보(길이, 영상/음성 시그니처, 스트림 구성)만 추출한다.
 */
fun parseMediaInfo(ffmpegProbeOutput: String): MediaInfo {
    // Fraction digits are right-padded to milliseconds, so "01:02:03.5" gives (3723 * 1000) + 500
    // = 3723500 ms; with no Duration line the value is null.
    val durationMs = DURATION_REGEX.find(ffmpegProbeOutput)?.destructured?.let { (h, m, s, frac) ->
        ((h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000) + frac.padEnd(3, '0').toLong()
    }

    // The signature joins codec, pixel format, resolution and fps, skipping any part that is
    // absent, so two files match only if the same fields came out equal.
    val videoSignature = VIDEO_LINE_REGEX.find(ffmpegProbeOutput)?.let { match ->
        val params = match.groupValues[2]
        listOfNotNull(
            match.groupValues[1],
            PIXEL_FORMAT_REGEX.find(params)?.groupValues?.get(1),
            RESOLUTION_REGEX.find(params)?.value,
            FPS_REGEX.find(params)?.groupValues?.get(1)?.plus("fps"),
        ).joinToString(" ")
    }

    val audioSignature = AUDIO_LINE_REGEX.find(ffmpegProbeOutput)?.let { match ->
        val params = match.groupValues[2]
        // Sample rate and channel layout come from one match, so the layout is only taken when it
        // directly follows "Hz,".
        val sampleRate = SAMPLE_RATE_REGEX.find(params)
        listOfNotNull(
            match.groupValues[1],
            sampleRate?.groupValues?.get(1),
            sampleRate?.groupValues?.get(2)?.trim(),
        ).joinToString(" ")
    }

    // Only the counts per stream type are kept, so "v1 a1 o0" matches regardless of stream order;
    // no stream lines at all gives null.
    val streamLayout = STREAM_TYPE_REGEX.findAll(ffmpegProbeOutput)
        .map { it.groupValues[1] }
        .toList()
        .takeIf { it.isNotEmpty() }
        ?.let { types ->
            val video = types.count { it == "Video" }
            val audio = types.count { it == "Audio" }
            val others = types.count { it != "Video" && it != "Audio" }
            "v$video a$audio o$others"
        }

    return MediaInfo(durationMs, videoSignature, audioSignature, streamLayout)
}

/**
 * 사전검사 순서: 파트 2개 미만 → 파트별 정보 파싱 실패(해당 인덱스) → 1번 파트 기준
 * 첫 불일치 인덱스.
 */
fun checkMergeCompatibility(infos: List<MediaInfo>): MergeCheck {
    if (infos.size < 2) return MergeCheck.TooFew
    // Every part is checked as readable before any comparison, so an unreadable part is reported
    // even when an earlier part also mismatches.
    infos.forEachIndexed { index, info ->
        val parsed = info.durationMs != null &&
            (info.videoSignature != null || info.audioSignature != null)
        if (!parsed) return MergeCheck.Unreadable(index)
    }
    val reference = infos.first()
    // Index 0 is compared with itself and always passes; streams without audio compare null with
    // null and are treated as equal.
    infos.forEachIndexed { index, info ->
        if (info.videoSignature != reference.videoSignature ||
            info.audioSignature != reference.audioSignature ||
            info.streamLayout != reference.streamLayout
        ) {
            return MergeCheck.Mismatch(index)
        }
    }
    return MergeCheck.Ok
}

/** concat demuxer 목록 파일 내용. 한 줄 = `file '<작은따옴표 이스케이프된 경로>'` */
fun buildConcatList(paths: List<String>): String =
    paths.joinToString("") { path ->
        "file '" + path.replace("'", "'\\''") + "'" + "\n"
    }

/**
 * `-progress pipe:1` stdout 의 `out_time_us=` 줄을 ms 로. 다른 줄이나 숫자가 아닌 값은 null.
 */
fun parseProgressOutTimeMs(line: String): Long? {
    if (!line.startsWith("out_time_us=")) return null
    // The value is in microseconds; integer division drops the sub-millisecond part, so 1234567
    // gives 1234.
    val value = line.substringAfter('=').trim().toLongOrNull() ?: return null
    return value / 1000
}

/**
 * ffmpeg progress 의 out_time 과 전체 길이로 진행률(0..1)을 계산한다.
 * 전체 길이가 0 이하면 0, 결과는 0..1 로 제한한다.
 */
fun mergeProgress(outTimeMs: Long, totalMs: Long): Float =
    if (totalMs <= 0) 0f else (outTimeMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)

/**
 * 실행 elapsed 와 진행률로 남은 시간 추정. 진행률 0 이하(시작 직전)는 알 수 없음(null),
 * 1 이상(완료)은 0.
 */
fun estimateRemainingSeconds(elapsedMs: Long, progress: Float): Long? {
    if (progress <= 0f) return null
    if (progress >= 1f) return 0
    // Remaining time scales elapsed by (1 - p) / p: 60000 ms at p = 0.25 gives 60000 * 0.75 / 0.25
    // / 1000 = 180 s.
    return (elapsedMs * (1f - progress) / progress / 1000).toLong()
}

/** 결과 파일명: "<이름(확장자 제외)> (merged).mp4" */
fun mergedFileName(firstFileName: String): String =
    firstFileName.substringBeforeLast('.') + " (merged).mp4"

/** 목록 화면 다중선택 토글: 이미 있으면 해제, 없으면 끝에 추가(체크 순서 유지). */
fun toggleMergeSelection(selected: List<String>, id: String): List<String> =
    if (id in selected) selected - id else selected + id
