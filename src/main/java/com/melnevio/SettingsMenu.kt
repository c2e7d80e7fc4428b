/*
 * Builds the settings drop-down as a stateless composable: each row shows a value passed in and
 * reports changes through its callback, so the caller owns all state except `expanded`, which is
 * read and written here. Toggle, Choice, Section and Stepper are small row builders that the menu
 * stacks in a fixed order, with dividers between groups. Rows that lead to another window or
 * action close the menu before calling their callback, while toggles, choices and the theme switch
 * leave it open.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.svd

/** The settings drop-down: every switch and choice the screen carries, help and licence. */
@Composable
internal fun SettingsMenu(
    strings: Strings,
    language: Language,
    onLanguageChange: (Language) -> Unit,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    onClipboardMonitorChange: (Boolean) -> Unit,
    onAutoFillFilenameChange: (Boolean) -> Unit,
    onAutoQueryChange: (Boolean) -> Unit,
    onOrganizeByDomainChange: (Boolean) -> Unit,
    onOrganizeByChannelChange: (Boolean) -> Unit,
    onAutoRetryChange: (Boolean) -> Unit,
    onMaxRetriesChange: (Int) -> Unit,
    watchDefaultKeep: Int?,
    onWatchDefaultKeepChange: (Int?) -> Unit,
    preferredBrowser: String?,
    installedBrowsers: List<String>,
    onPreferredBrowserChange: (String) -> Unit,
    onOpenSystemSettings: () -> Unit,
    appVersion: String,
    onOpenLogFolder: () -> Unit,
    onSendProblemReport: () -> Unit,
    onShowLicenseDialog: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Shared by the dismiss request and the action rows, so every way of closing writes false into
    // the caller's state.
    val close = { expanded.value = false }
    DropdownMenu(expanded = expanded.value, onDismissRequest = close, containerColor = svd.popover) {
        Toggle(strings.autoDetectUrl, clipboardMonitorEnabled, onClipboardMonitorChange)
        Toggle(strings.autoFillFilename, autoFillFilenameEnabled, onAutoFillFilenameChange)
        Toggle(strings.autoQueryVideo, autoQueryEnabled, onAutoQueryChange)
        Toggle(strings.organizeByDomain, organizeByDomain, onOrganizeByDomainChange)
        Toggle(strings.organizeByChannel, organizeByChannel, onOrganizeByChannelChange)
        Toggle(strings.autoRetry, autoRetryEnabled, onAutoRetryChange)
        // The retry count appears only while auto retry is on, and its values are passed on
        // unclamped: with maxRetries 3, minus sends 2 and plus sends 4.
        if (autoRetryEnabled) Stepper("$maxRetries ${strings.times}", { onMaxRetriesChange(maxRetries - 1) }, { onMaxRetriesChange(maxRetries + 1) })
        HorizontalDivider(color = svd.lineSoft)
        // The trim option is checked whenever a keep count exists. Switching it on sends 5 as the
        // starting count, and switching it off sends null, which also hides the stepper below.
        Toggle(strings.watchDefaultTrim, watchDefaultKeep != null) { onWatchDefaultKeepChange(if (it) 5 else null) }
        if (watchDefaultKeep != null) {
            // Steps are clamped to 1..50, so minus at 1 sends 1 again and plus at 50 sends 50
            // again.
            Stepper(
                strings.watchTrimSummaryFormat.format(watchDefaultKeep, strings.watchTrimModeTrash),
                { onWatchDefaultKeepChange((watchDefaultKeep - 1).coerceAtLeast(1)) },
                { onWatchDefaultKeepChange((watchDefaultKeep + 1).coerceAtMost(50)) },
            )
        }
        HorizontalDivider(color = svd.lineSoft)
        // The list below joins the installed browsers with a non-blank preferred one, and
        // distinct() keeps a preferred browser that is also installed from showing twice.
        Section(strings.browserForCookies)
        (installedBrowsers + listOfNotNull(preferredBrowser?.takeIf { it.isNotBlank() })).distinct().forEach { b ->
            val note = when (b) {
                "chrome" -> " · ${strings.browserChromeRecommended}"
                "safari" -> " · ${strings.browserSafariPermission}"
                else -> ""
            }
            // With no preferred browser, no row is selected.
            Choice(browserLabel(b) + note, b == preferredBrowser) { onPreferredBrowserChange(b) }
        }
        // The menu closes before the system settings open.
        DropdownMenuItem(text = { Text(strings.openSystemSettings) }, onClick = { close(); onOpenSystemSettings() })
        HorizontalDivider(color = svd.lineSoft)
        Section(strings.language)
        // Each Language entry gets one row, in declaration order, labelled with its native name.
        Language.entries.forEach { l -> Choice(l.nativeName, l == language) { onLanguageChange(l) } }
        HorizontalDivider(color = svd.lineSoft)
        // The label names the theme the click switches to, for example "light" while dark is on.
        DropdownMenuItem(
            text = { Text(if (isDarkTheme) strings.themeLight else strings.themeDark) },
            onClick = onToggleTheme,
        )
        HorizontalDivider(color = svd.lineSoft)
        Section(strings.helpSection)
        DropdownMenuItem(text = { Text(strings.openLogFolder) }, onClick = { close(); onOpenLogFolder() })
        DropdownMenuItem(text = { Text(strings.sendProblemReport) }, onClick = { close(); onSendProblemReport() })
        DropdownMenuItem(text = { Text(strings.licenseActivation) }, onClick = { close(); onShowLicenseDialog() })
        // Plain text rather than a menu item, so the version line takes no clicks.
        Text(
            "${strings.currentVersion} $appVersion",
            style = MaterialTheme.typography.bodySmall,
            color = svd.text3,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/** A menu line with a checkbox. */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // With onCheckedChange null the checkbox only shows the state; a click anywhere on the row
    // sends the flipped value, so checked true sends false.
    DropdownMenuItem(
        text = { Text(label) },
        leadingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
        onClick = { onChange(!checked) },
    )
}

/** A menu line with a radio button. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clicking an already selected row still calls onClick.
    DropdownMenuItem(text = { Text(label) }, leadingIcon = { RadioButton(selected = selected, onClick = null) }, onClick = onClick)
}

/** A section label inside the menu. */
@Composable
private fun Section(title: String) {
    // Not a DropdownMenuItem, so the label cannot be clicked or focused as a menu entry.
    Text(title, style = MaterialTheme.typography.labelMedium, color = svd.text3, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
}

/** A value with minus and plus buttons. */
@Composable
private fun Stepper(value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The row holds minus, value and plus, spaced 6 dp apart and centred vertically.
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("−", svd.text, svd.chip, onMinus)
        Text(value, style = MaterialTheme.typography.bodySmall, color = svd.text)
        Chip("+", svd.text, svd.chip, onPlus)
    }
}
