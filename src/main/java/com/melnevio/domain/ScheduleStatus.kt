package com.melnevio.domain

/** Lifecycle of a scheduled recording. */
enum class ScheduleStatus { PENDING, RUNNING, COMPLETED, MISSED, CANCELED, FAILED }
