package com.melnevio.data

/** 예약 입력 유효성 검증 실패 사유. */
enum class ScheduleValidationError { EMPTY_URL, START_IN_PAST, STOP_BEFORE_START, DURATION_TOO_LONG, DUPLICATE }
