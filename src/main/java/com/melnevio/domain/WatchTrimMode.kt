package com.melnevio.domain

/** Режим авто-уборки: перенос в корзину или удаление. */
enum class WatchTrimMode { TRASH, DELETE }
