package com.melnevio.data

import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import java.net.URI

/** URL 의 표시용 이름: 라이브 채널명이 있으면 그것, 아니면 호스트+경로(호스트가 없으면 URL 그대로). */
fun watchDisplayName(url: String): String {
    liveChannelName(url)?.let { return it }
    // A malformed URL yields null here, so the raw URL is shown instead.
    val uri = runCatching { URI(url) }.getOrNull()
    val host = uri?.host?.removePrefix("www.")
    if (host.isNullOrBlank()) return url.ifBlank { "주소 없음" }
    val path = uri?.path.orEmpty().trimEnd('/')
    return if (path.isBlank()) host else host + path
}

/**
 * Named is true only when a live channel name exists, not for host-path names.
 */
fun watchRowOf(watch: WatchedChannel) =
    WatchRow(watch, watchDisplayName(watch.url), liveChannelName(watch.url) != null)

/** 정렬. NAME 은 이름이 있는 항목을 먼저, 그 안에서 대소문자 무관 이름순. */
fun sortWatches(rows: List<WatchRow>, sort: WatchSort): List<WatchRow> = when (sort) {
    // The sort is stable, so equal timestamps keep their input order.
    WatchSort.ADDED -> rows.sortedBy { it.watch.createdAtEpochMs }
    // False sorts before true, so rows with a live channel name come first.
    WatchSort.NAME -> rows.sortedWith(
        compareBy<WatchRow> { !it.named }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
    )
}

/** 검색: 이름·주소 부분일치(앞뒤 공백 제거, 대소문자 무관). 비면 전체. */
fun filterWatches(rows: List<WatchRow>, query: String): List<WatchRow> {
    val q = query.trim()
    if (q.isBlank()) return rows
    return rows.filter { it.name.contains(q, ignoreCase = true) || it.watch.url.contains(q, ignoreCase = true) }
}
