/*
 * Forwards URLs read from the clipboard to the view model's detected-URL flow, but only while
 * clipboard monitoring is enabled.
 */
package com.melnevio.presentation

import com.melnevio.data.ClipboardContent

import kotlinx.coroutines.flow.FlowCollector

internal class ClipboardCollector(private val viewModel: MainViewModel) : FlowCollector<ClipboardContent> {
    override suspend fun emit(value: ClipboardContent) {
        if (value is ClipboardContent.Url && viewModel._clipboardMonitorEnabled.value) {
            viewModel._detectedClipboardUrl.emit(value.url)
        }
    }
}
