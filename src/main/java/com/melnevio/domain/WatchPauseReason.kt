package com.melnevio.domain

/** Причина паузы слежения. */
enum class WatchPauseReason { USER, LOW_DISK }
