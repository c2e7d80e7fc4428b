package com.melnevio.data

/**
 * 파트 경계 오프셋 리스트를 ffmpeg concat demuxer 매니페스트(subfile 구간 행)로 변환.
 */
internal fun buildPartConcatList(tsPath: String, boundaries: List<Long>, totalSize: Long): String {
    // Boundaries are expected sorted and deduplicated, as boundaries() returns them; zero-length
    // or reversed edges are then filtered out.
    val edges = listOf(0L) + boundaries + totalSize
    // Closes the quoted string, inserts an escaped quote, and reopens it, so paths containing
    // apostrophes stay a single quoted value.
    val esc = tsPath.replace("'", "'\\''")           // 작은따옴표를 '\'' 로 이스케이프
    return edges.zipWithNext()
        .filter { (a, b) -> b > a }                  // 길이 0 이하 구간은 뺀다
        .joinToString("\n", postfix = "\n") { (a, b) ->
            "file 'subfile,,start,$a,end,$b,,:$esc'"
        }
}

/**
 * ffmpeg 출력 줄들을 [RemuxOutputCounter] 로 세어 요약한다.
 */
internal fun summarizeRemuxOutput(lines: List<String>): RemuxOutputSummary {
    val counter = RemuxOutputCounter()
    lines.forEach(counter::add)
    return counter.summary()
}
