package com.melnevio.domain

/** A trim setting: keep at most [keep] parts (null = not set), using [mode]. */
data class WatchTrimSetting(val keep: Int? = null, val mode: WatchTrimMode = WatchTrimMode.TRASH)
