/*
 * Shows the update dialog's body and runs the installer download and hand-off. All dialog state
 * lives in `MutableState` holders passed in by the caller. The "Update now" coroutine, launched in
 * the caller's scope, writes to those holders, and recomposition shows the matching parts:
 * progress bar, error text or downloaded notice. After a download, `install` chooses the platform
 * route on the IO dispatcher. A true result calls `onRestartForUpdate`. A failed download instead
 * opens the download URL in the browser.
 */
package com.melnevio.version

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melnevio.Prefs
import com.melnevio.data.DebugLog
import com.melnevio.i18n.Strings
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.svd
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Body of [UpdateDialog]: versions and notes, "Update now" with its progress and error, "Later".
 * The state holders belong to [UpdateDialog].
 */
@Composable
fun UpdateDialogContent(
    strings: Strings,
    versionInfo: VersionInfo,
    isDownloading: MutableState<Boolean>,
    primaryBlue: Color,
    downloadProgress: MutableState<Float>,
    downloadError: MutableState<Boolean>,
    downloadedFile: MutableState<File?>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    onRestartForUpdate: (() -> Unit)?,
    versionService: VersionService,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(strings.updateAvailable, style = MaterialTheme.typography.titleMedium, color = svd.text)
        Text(strings.updateMessage, color = svd.text2)
        Text("${strings.currentVersion}: ${VersionService.CURRENT_VERSION}", color = svd.text3)
        Text("${strings.latestVersion}: ${versionInfo.latestVersion}", color = primaryBlue)
        if (versionInfo.releaseNotes.isNotBlank()) {
            // Release notes are capped at 160dp and scroll, so long notes cannot push the buttons
            // out of the card.
            Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
                Text(versionInfo.releaseNotes, style = MaterialTheme.typography.bodySmall, color = svd.text2)
            }
        }
        if (isDownloading.value) {
            // Progress is passed as a lambda, so each change is read when the bar draws.
            LinearProgressIndicator(
                progress = { downloadProgress.value },
                modifier = Modifier.fillMaxWidth(),
                color = primaryBlue,
                trackColor = svd.chip,
            )
        }
        // The error flag is cleared at the start of every new attempt.
        if (downloadError.value) {
            Text(strings.updateDownloadFailedBrowser, color = svd.danger)
        }
        // Once a file exists, the notice and the "show file" button stay even after a launcher was
        // started, because the dialog remains open when `install` returns false.
        downloadedFile.value?.let { file ->
            Text(strings.updateDownloaded, color = svd.ok)
            Text(strings.updateRunManually, style = MaterialTheme.typography.bodySmall, color = svd.text2)
            SvdBtn(strings.updateShowFile, onClick = { showFile(file) }, variant = BtnVariant.SECONDARY)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            SvdBtn(
                strings.later,
                onClick = {
                    // "Later" hides this version at the next start; a newer one shows again.
                    Prefs.setDismissedVersion(versionInfo.latestVersion)
                    onDismiss()
                },
                variant = BtnVariant.SECONDARY,
            )
            // The button is disabled while downloading, so a second click cannot start a parallel
            // download into the same file.
            SvdBtn(
                strings.updateNow,
                enabled = !isDownloading.value,
                onClick = {
                    scope.launch {
                        // The state is reset before the download, so the bar starts at 0 and an
                        // earlier error message disappears.
                        isDownloading.value = true
                        downloadError.value = false
                        downloadProgress.value = 0f
                        // `downloadInstaller` calls this from the IO dispatcher with values from 0
                        // to 1. When the server sends no length, the bar stays at 0 until it jumps
                        // to 1 at the end.
                        val file = versionService.downloadInstaller(versionInfo) { downloadProgress.value = it }
                        // The flag is cleared before the result is checked, so the bar hides on
                        // both success and failure.
                        isDownloading.value = false
                        // Null stands for any download failure. The error text appears, and the
                        // browser page serves as a manual fallback.
                        if (file == null) {
                            downloadError.value = true
                            openInBrowser(versionInfo.downloadUrl)
                            return@launch
                        }
                        downloadedFile.value = file
                        // `install` may start processes, so it runs off the UI thread. When it
                        // returns false, or no restart callback is given, the app keeps running.
                        if (withContext(Dispatchers.IO) { install(file) }) onRestartForUpdate?.invoke()
                    }
                },
            )
        }
    }
}

/**
 * Hands the installer to the platform's installer: .msi → [WindowsUpdateInstall], .dmg →
 * [MacSelfUpdater], else (or when those are unavailable) [InstallerLauncher].
 * True when the app must now quit so the update can replace it.
 */
private fun install(file: File): Boolean {
    // The name is lowercased, so ".MSI" and ".DMG" match too.
    val name = file.name.lowercase()
    if (name.endsWith(".msi")) {
        // An Unavailable result only logs its reason and falls through to the generic launcher
        // below.
        when (val r = WindowsUpdateInstall.prepare(file)) {
            WindowsUpdateInstall.Result.ReadyToQuit -> return true
            is WindowsUpdateInstall.Result.Unavailable -> DebugLog.log("update", "windows self-install unavailable: ${r.reason}")
        }
    } else if (name.endsWith(".dmg")) {
        when (val r = MacSelfUpdater.prepare(file)) {
            MacSelfUpdater.Result.ReadyToRestart -> return true
            is MacSelfUpdater.Result.Unavailable -> DebugLog.log("update", "mac self-update unavailable: ${r.reason}")
        }
    }
    // Any other extension, or a self-install that was unavailable, ends here. False means the app
    // does not need to quit.
    InstallerLauncher.launch(file)
    return false
}

/**
 * Failures are logged and swallowed, such as an unsupported desktop or a malformed URL. The dialog
 * already shows the error text.
 */
private fun openInBrowser(url: String) {
    try {
        Desktop.getDesktop().browse(URI(url))
    } catch (e: Exception) {
        DebugLog.log("update", "browser open failed: ${e.javaClass.simpleName}: ${e.message}")
    }
}

/**
 * The folder holding the installer is opened, not the file, so nothing runs from this button.
 */
private fun showFile(file: File) {
    try {
        Desktop.getDesktop().open(file.parentFile)
    } catch (e: Exception) {
        DebugLog.log("update", "show installer failed: ${e.javaClass.simpleName}: ${e.message}")
    }
}
