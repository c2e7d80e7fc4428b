/*
 * Binds a download's id to the retry callback as a no-argument action.
 */
package com.melnevio

import com.melnevio.domain.DownloadItem

internal class DownloadRetryAction(
    private val onRetry: (String) -> Unit,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        onRetry(item.id)
    }
}
