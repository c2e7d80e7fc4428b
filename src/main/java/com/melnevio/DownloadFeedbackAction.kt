/*
 * Binds a download's id to the feedback callback, so callers supply only the sentiment and an
 * optional reason.
 */
package com.melnevio

import com.melnevio.domain.DownloadItem

internal class DownloadFeedbackAction(
    private val onFeedback: (String, String, String?) -> Unit,
    private val item: DownloadItem,
) : (String, String?) -> Unit {
    override fun invoke(sentiment: String, reason: String?) {
        onFeedback(item.id, sentiment, reason)
    }
}
