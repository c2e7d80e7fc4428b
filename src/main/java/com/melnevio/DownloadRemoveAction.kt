/*
 * Binds a download's id to the remove callback as a no-argument action.
 */
package com.melnevio

import com.melnevio.domain.DownloadItem

internal class DownloadRemoveAction(
    private val onRemove: (String) -> Unit,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        onRemove(item.id)
    }
}
