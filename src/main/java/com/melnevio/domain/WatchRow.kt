package com.melnevio.domain

/**
 * Строка списка отслеживаемых каналов с уже вычисленным отображаемым именем.
 */
data class WatchRow(val watch: WatchedChannel, val name: String, val named: Boolean = true) {
    /**
     * The row's id is the wrapped channel's id, so a row and its channel share one identity.
     */
    val id: String get() = watch.id
}
