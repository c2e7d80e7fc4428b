package com.melnevio.domain

/** 페이지 URL → m3u8 추출 결과. */
data class ExtractionResult(
    val m3u8Url: String,
    val referer: String,
    val title: String? = null,
    val thumbnail: String? = null,
)
