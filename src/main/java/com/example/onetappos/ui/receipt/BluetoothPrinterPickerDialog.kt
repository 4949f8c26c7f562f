/*
 * Shows a dialog that lets the user pick one of the phone's paired Bluetooth devices and reports
 * its address and a display name through onSelected. It tracks whether BLUETOOTH_CONNECT is held
 * and asks for it once when the dialog first appears. It then picks one body: a settings prompt
 * after a refusal, a waiting message, an adapter problem, or the device list. The dialog has no
 * confirm button, so tapping a row is the only way to choose, and choosing does not close the
 * dialog here.
 */
package com.example.onetappos.ui.receipt

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun BluetoothPrinterPickerDialog(
    onDismiss: () -> Unit,
    onSelected: (address: String, name: String) -> Unit
) {
    val context = LocalContext.current
    // Seeded from hasBluetoothConnectPermission, so a user who already granted it goes straight to
    // the list. remember keeps the value across recompositions but not across the dialog leaving
    // composition.
    var hasPermission by remember { mutableStateOf(hasBluetoothConnectPermission(context)) }
    // Separates "not asked yet" from "asked and refused", so the settings button only appears once
    // a permission result has come back.
    var requestedPermission by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission = granted
        // Set for any result, granted or not. With a grant hasPermission is true and the list
        // branch wins, so this flag only changes the body after a refusal.
        requestedPermission = true
    }

    // Ask for the permission once when the dialog first opens.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Select printer") },
        text = {
            when {
                // This branch must stay above the plain !hasPermission case; otherwise a refusal
                // would show only the bare message. The request is never relaunched, so app
                // settings is the only way forward.
                !hasPermission && requestedPermission -> {
                    Column {
                        Text("Bluetooth permission is needed to list paired printers.")
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { openAppSettings(context) }) {
                            Text("Open app settings")
                        }
                    }
                }

                // Shown while the request launched on open is still pending.
                !hasPermission -> {
                    Text("Bluetooth permission is needed to list paired printers.")
                }

                else -> {
                    // Either getSystemService or adapter may be null, and both cases end in the
                    // no-adapter message.
                    val adapter = context
                        .getSystemService(BluetoothManager::class.java)
                        ?.adapter
                    if (adapter == null) {
                        Text("This device has no Bluetooth adapter.")
                    } else if (!adapter.isEnabled) {
                        // Bluetooth state is not observed, so turning it on does not refresh this
                        // text while the dialog stays open.
                        Text("Turn on Bluetooth, then reopen this dialog.")
                    } else {
                        // orEmpty turns a null set into an empty list. Only already bonded devices
                        // are listed; no discovery is started.
                        val paired: List<BluetoothDevice> = adapter.bondedDevices.orEmpty().toList()
                        if (paired.isEmpty()) {
                            Text("No paired devices found. Pair your printer in system Bluetooth settings first.")
                        } else {
                            Column(Modifier.fillMaxWidth()) {
                                // A divider is drawn before every row but the first, so three
                                // devices get two dividers.
                                paired.forEachIndexed { index, device ->
                                    if (index > 0) HorizontalDivider()
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // An unnamed device reports its address as the name
                                                // too, while its row shows "Unknown device".
                                                onSelected(
                                                    device.address,
                                                    device.name ?: device.address
                                                )
                                            }
                                            .padding(vertical = 12.dp)
                                    ) {
                                        Text(
                                            text = device.name ?: "Unknown device",
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        Text(
                                            text = device.address,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}
