package com.melnevio.domain

/** Запись об авто-уборке: сколько файлов, когда и в каком режиме. */
data class WatchTrimRecord(val count: Int, val atEpochMs: Long, val mode: WatchTrimMode)
