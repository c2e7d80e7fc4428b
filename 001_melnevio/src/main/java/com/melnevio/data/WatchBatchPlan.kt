package com.melnevio.data

/** 일괄 추가 계획: 신규 id · 중복 건수 · 무효 건수 · 치명 오류. 순수 값. */
data class WatchBatchPlan(
    val toAdd: List<String>,
    val skippedDuplicate: Int,
    val skippedInvalid: Int,
    val fatalError: WatchValidationError?,
)
