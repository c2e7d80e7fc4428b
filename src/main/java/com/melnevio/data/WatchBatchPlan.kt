package com.melnevio.data

/**
 * 일괄 추가 계획: 신규 id · 중복 건수 · 무효 건수 · 치명 오류. 순수 값.
 * Result of a batch plan. When fatalError is set, the lists and counts are empty.
 */
data class WatchBatchPlan(
    val toAdd: List<String>,
    val skippedDuplicate: Int,
    val skippedInvalid: Int,
    val fatalError: WatchValidationError? = null,
)
