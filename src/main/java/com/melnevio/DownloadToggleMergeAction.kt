/*
 * Binds a download's id to the merge-selection toggle callback as a no-argument action.
 */
package com.melnevio

import com.melnevio.domain.DownloadItem

internal class DownloadToggleMergeAction(
    private val onToggleMergeSelection: (String) -> Unit,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        onToggleMergeSelection(item.id)
    }
}
