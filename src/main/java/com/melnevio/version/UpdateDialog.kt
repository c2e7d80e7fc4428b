/*
 * Shows a fixed-width modal update dialog and keeps its download state. Four remembered holders
 * (downloading flag, progress, error flag, downloaded file) are created once and passed to
 * UpdateDialogContent as MutableState objects, so the content can read and change them. A dismiss
 * request is ignored while the downloading flag is true.
 */
package com.melnevio.version

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melnevio.i18n.Strings
import com.melnevio.ui.svd
import java.io.File

@Composable
fun UpdateDialog(
    versionInfo: VersionInfo,
    strings: Strings,
    onDismiss: () -> Unit,
    onRestartForUpdate: (() -> Unit)? = {},
) {
    val primaryBlue = svd.accent
    val scope = rememberCoroutineScope()
    // remember keeps one VersionService across recompositions instead of building a new one each
    // time.
    val versionService = remember { VersionService() }
    
    val isDownloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val downloadError = remember { mutableStateOf(false) }
    val downloadedFile = remember { mutableStateOf<File?>(null) }

    // Keyed on onDismiss, so a new callback from the caller rebuilds the lambda. The flag is read
    // through .value at call time, so the current state is seen.
    val handleDismissRequest = remember(onDismiss) {
        {
            // 更新下载中时不能关
            if (!isDownloading.value) {
                onDismiss()
            }
        }
    }

    Dialog(onDismissRequest = handleDismissRequest) {
        Surface(
            modifier = Modifier.width(360.dp),
            shape = RoundedCornerShape(16.dp),
            color = svd.popover,
            contentColor = svd.text,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, svd.line)
        ) {
            // The content receives the raw onDismiss, not the guarded handler.
            UpdateDialogContent(
        strings = strings,
        versionInfo = versionInfo,
        isDownloading = isDownloading,
        primaryBlue = primaryBlue,
        downloadProgress = downloadProgress,
        downloadError = downloadError,
        downloadedFile = downloadedFile,
        onDismiss = onDismiss,
        scope = scope,
        onRestartForUpdate = onRestartForUpdate,
        versionService = versionService,
    )
        }
    }
}
