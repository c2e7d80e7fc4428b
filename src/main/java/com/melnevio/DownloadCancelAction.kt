/*
 * Binds a download's id to the cancel callback as a no-argument action.
 */
package com.melnevio

import com.melnevio.domain.DownloadItem

internal class DownloadCancelAction(
    private val onCancel: (String) -> Unit,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        onCancel(item.id)
    }
}
