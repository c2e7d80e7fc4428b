package com.melnevio.domain

/**
 * Текущее состояние слежения за каналом.
 */
enum class WatchStatus { WATCHING, RECORDING, PAUSED, GAVE_UP }
