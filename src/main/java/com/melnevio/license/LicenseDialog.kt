/*
 * Shows the licence status and lets the user activate a key, deactivate, or free device slots,
 * each through a LicenseManager call launched in the dialog's coroutine scope. licenseState is
 * collected, so the layout switches between the licensed and unlicensed views whenever the manager
 * publishes a new state. busy, message and devices are local UI state only. After an activation,
 * the outcome is read back from the manager's state flow rather than from a return value. A
 * device-limit refusal loads the device list, so a slot can be freed using the typed key.
 */
package com.melnevio.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnevio.data.DebugLog
import com.melnevio.i18n.Strings
import com.melnevio.ui.BtnVariant
import com.melnevio.ui.SvdBtn
import com.melnevio.ui.SvdModal
import com.melnevio.ui.svd
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.launch

/**
 * The licence dialog: key entry and activation, or for a licensed user the e-mail, devices and
 * deactivation; the trial state; Buy opens [checkoutUrl] in the browser.
 */
@Composable
fun LicenseDialog(
    licenseManager: LicenseManager,
    strings: Strings,
    onClose: () -> Unit,
    checkoutUrl: String,
) {
    // collectAsState recomposes the dialog whenever the manager publishes a state, for example
    // after activateLicense or deactivateLicense update it.
    val state by licenseManager.licenseState.collectAsState()
    // The scope belongs to this composition, so a launched call is cancelled if the dialog closes
    // and its result never reaches message.
    val scope = rememberCoroutineScope()
    var keyInput by remember { mutableStateOf("") }
    // Set only by activate and deactivate; loading or removing devices runs without it, leaving
    // those buttons usable during a fetch.
    var busy by remember { mutableStateOf(false) }
    // The last result line and whether it reports a success.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Null hides the devices section entirely, while an empty list still shows the heading with no
    // rows.
    var devices by remember { mutableStateOf<List<DeviceInfo>?>(null) }
    // Both conditions are needed: a stored key whose state is not pro falls through to the
    // unlicensed view with trial info and key entry.
    val licensed = state.licenseKey != null && state.isPro
    // Devices are listed for the stored key, or after a device-limit refusal for the key typed in.
    val devicesKey = state.licenseKey ?: keyInput.trim().uppercase()
    val c = svd

    // Returns at once; the list appears when getDevices answers, and overlapping calls let
    // whichever finishes last win.
    fun loadDevices() {
        scope.launch { devices = licenseManager.getDevices(devicesKey).devices }
    }

    SvdModal(
        title = strings.licenseActivation,
        onDismiss = onClose,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Device usage reads as used over maximum, for example 2/3 with the suffix label.
                if (licensed) {
                    Text("${strings.licensedTo}: ${state.email.orEmpty()}", color = c.text, fontSize = 13.sp)
                    Text("${state.devicesUsed}/${state.maxDevices} ${strings.devicesUsed}", color = c.text2, fontSize = 12.sp)
                } else {
                    TrialInfo(state, strings)
                    Text(strings.licenseDialogValueProp, color = c.text2, fontSize = 12.sp)
                    // The field stores raw input; only devicesKey trims and uppercases it, and
                    // activation receives the text exactly as typed.
                    OutlinedTextField(
                        value = keyInput,
                        onValueChange = { keyInput = it },
                        label = { Text(strings.enterLicenseKey) },
                        placeholder = { Text(strings.licenseKeyPlaceholder) },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The Boolean picks the colour: true shows the ok colour, false the danger colour.
                message?.let { (text, ok) ->
                    Text(text, color = if (ok) c.ok else c.danger, fontSize = 12.sp)
                }
                // Not limited to the licensed view: after a device-limit refusal the list shows
                // under the key field for the typed key.
                devices?.let { list ->
                    Text(strings.registeredDevices, color = c.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    list.forEach { d ->
                        val isThis = d.deviceId == licenseManager.deviceId
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Text(d.deviceName, color = c.text, fontSize = 12.sp)
                                // Other devices show activatedAt exactly as the server sent it,
                                // with no formatting.
                                Text(if (isThis) strings.thisDevice else d.activatedAt, color = c.text3, fontSize = 11.sp)
                            }
                            if (!isThis) {
                                SvdBtn(strings.removeDevice, onClick = {
                                    scope.launch {
                                        // Any false result is reported as a network error. The
                                        // list is re-fetched in both cases, so it matches what the
                                        // server now holds.
                                        message = if (licenseManager.deactivateRemoteDevice(devicesKey, d.deviceId)) {
                                            strings.deviceRemoved to true
                                        } else {
                                            strings.networkError to false
                                        }
                                        devices = licenseManager.getDevices(devicesKey).devices
                                    }
                                }, variant = BtnVariant.SECONDARY, enabled = !busy)
                            }
                        }
                    }
                }
            }
        },
        actions = {
            if (licensed) {
                SvdBtn(strings.manageDevices, onClick = { loadDevices() }, variant = BtnVariant.SECONDARY)
                // On success the device list and message are cleared, so nothing from the licensed
                // view lingers; on failure the network error line is shown.
                SvdBtn(strings.deactivate, onClick = {
                    scope.launch {
                        busy = true
                        if (licenseManager.deactivateLicense()) {
                            devices = null
                            message = null
                        } else {
                            message = strings.networkError to false
                        }
                        busy = false
                    }
                }, variant = BtnVariant.DANGER, enabled = !busy)
            } else {
                // Opens the page in the system browser; a failure is only logged, and the dialog
                // shows nothing.
                SvdBtn(strings.buyLicense, onClick = { openCheckout(checkoutUrl) }, variant = BtnVariant.SECONDARY)
                // Enabled only for non-blank input while idle; the label switches to the
                // activating text during the call.
                SvdBtn(if (busy) strings.activating else strings.activate, onClick = {
                    scope.launch {
                        busy = true
                        licenseManager.activateLicense(keyInput)
                        // Read from the state flow after activateLicense returns, so the message
                        // follows whatever status the manager stored.
                        val status = licenseManager.licenseState.value.status
                        // Only VALID counts as success and is shown in the ok colour; every other
                        // status uses the danger colour.
                        message = activationMessage(status, strings) to (status == LicenseStatus.VALID)
                        // With no stored key, devicesKey is the typed key trimmed and uppercased,
                        // so " ab12 " lists devices for "AB12".
                        if (status == LicenseStatus.DEVICE_LIMIT) loadDevices()
                        busy = false
                    }
                }, enabled = keyInput.isNotBlank() && !busy)
            }
            SvdBtn(strings.close, onClick = onClose, variant = BtnVariant.SECONDARY)
        },
    )
}

@Composable
private fun TrialInfo(state: LicenseState, strings: Strings) {
    val c = svd
    // Any status other than the three trial ones, including VALID or a network error, shows only
    // the generic trial description.
    when (state.status) {
        LicenseStatus.TRIAL_ACTIVE -> {
            Text(strings.trialMode, color = c.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text("${strings.trialDaysRemaining}: ${state.trialDaysRemaining}", color = c.text2, fontSize = 12.sp)
            // Remaining over daily limit, so 3 left of 5 reads 3/5 after the label.
            Text(
                "${strings.trialDownloadsRemaining}: ${state.trialDownloadsRemaining}/${state.trialDailyLimit}",
                color = c.text2,
                fontSize = 12.sp,
            )
        }
        LicenseStatus.TRIAL_EXPIRED -> {
            Text(strings.trialExpired, color = c.warn, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(strings.trialExpiredMessage, color = c.text2, fontSize = 12.sp)
        }
        LicenseStatus.TRIAL_LIMIT_REACHED -> {
            Text(strings.dailyLimitReached, color = c.warn, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(strings.dailyLimitReachedMessage, color = c.text2, fontSize = 12.sp)
        }
        else -> Text(strings.trialModeDescription, color = c.text2, fontSize = 12.sp)
    }
}

/** The result line for the status an activation ended in. */
private fun activationMessage(status: LicenseStatus, strings: Strings): String = when (status) {
    // DEVICE_LIMIT joins two strings with ". ". Any status not listed here, trial ones included,
    // falls to the invalid-licence text.
    LicenseStatus.VALID -> strings.licenseValid
    LicenseStatus.DEVICE_LIMIT -> "${strings.deviceLimitReached}. ${strings.selectDeviceToRemove}"
    LicenseStatus.EXPIRED -> strings.licenseExpired
    LicenseStatus.NETWORK_ERROR -> strings.networkError
    else -> strings.licenseInvalid
}

private fun openCheckout(url: String) {
    // A malformed checkoutUrl makes URI throw inside the try, so it is logged the same way as an
    // unsupported desktop.
    try {
        // Desktop browsing throws where it is unsupported (headless); logged, not propagated.
        Desktop.getDesktop().browse(URI(url))
    } catch (e: Exception) {
        DebugLog.log("License", "cannot open checkout page: ${e.javaClass.simpleName}: ${e.message}")
    }
}
