/*
 * Shows a finished sale's receipt and lets the user share it as an image or print it on a
 * Bluetooth printer. ReceiptRoute decodes the navigation argument, holds the screen state (picker
 * visibility, printing flag, permission status and a deferred action) and passes callbacks to the
 * stateless ReceiptScreen, which lays out ReceiptContent above the action buttons. Print and
 * change-printer requests pass through withBluetoothPermission. It either runs the action at once
 * or stores it and asks for BLUETOOTH_CONNECT, and the launcher result then runs or drops the
 * stored action. Each draw of the receipt is recorded into a graphics layer, so sharing uses the
 * last frame drawn.
 */
package com.example.onetappos.ui.receipt

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.Money
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.formatDateTime
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.decodeReceiptArgs
import kotlinx.coroutines.launch

/**
 * Owns all mutable state and side effects for the receipt screen, including the permission flow,
 * printer selection, print coroutines and capture layer, and passes only plain values and lambdas
 * to ReceiptScreen.
 */
@Composable
fun ReceiptRoute(
    receiptArgsJson: String,
    onDone: () -> Unit,
    viewModel: ReceiptViewModel = viewModel(factory = ReceiptViewModel.Factory),
) {
    // Keyed on the JSON string, so decoding reruns only when a different receipt is passed in, not
    // on every recomposition.
    val args = remember(receiptArgsJson) { decodeReceiptArgs(receiptArgsJson) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val graphicsLayer = rememberGraphicsLayer()
    val printer by viewModel.printer.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showPrinterPicker by remember { mutableStateOf(false) }
    var isPrinting by remember { mutableStateOf(false) }
    // Checked once when this state is first remembered; after that only the permission launcher
    // result updates it.
    var hasBtPermission by remember { mutableStateOf(hasBluetoothConnectPermission(context)) }
    // Holds the print or change-printer action that was waiting on the permission dialog, so it
    // can run after a grant instead of making the user tap again.
    var pendingActionAfterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasBtPermission = granted
        // A grant runs the waiting action; a denial only shows a snackbar, and the action is
        // dropped.
        if (granted) {
            pendingActionAfterPermission?.invoke()
        } else {
            // Runs in the remembered scope because the result callback is not a coroutine.
            scope.launch { showBluetoothPermissionSnackbar(snackbarHostState, context) }
        }
        // Cleared after either outcome, so a later grant cannot replay an old action.
        pendingActionAfterPermission = null
    }

    // Records the receipt content into the graphics layer so it can be shared as an image.
    val captureModifier = Modifier.drawWithContent {
        // Records the receipt's drawing commands into the layer that shareReceiptLayer later
        // reads.
        graphicsLayer.record { this@drawWithContent.drawContent() }
        // Draws the recorded layer back onto the screen; without this step the receipt would be
        // captured but not shown.
        drawLayer(graphicsLayer)
    }

    // The capture modifier is applied only to the receipt body inside ReceiptScreen, so the
    // buttons and printer text stay out of the shared image.
    ReceiptScreen(
        args = args,
        modifier = captureModifier,
        printerName = printer.name,
        isPrinting = isPrinting,
        snackbarHostState = snackbarHostState,
        onShare = { scope.launch { shareReceiptLayer(context, graphicsLayer) } },
        onPrint = {
            withBluetoothPermission(
                permissionLauncher = permissionLauncher,
                hasBtPermission = hasBtPermission,
                pendingActionAfterPermission = { pendingActionAfterPermission = it },
            ) {
                // Runs only once permission is held. With no saved address it opens the picker,
                // and otherwise it prints to the saved printer.
                printOrPickPrinter(
                    printer = printer,
                    showPrinterPicker = { showPrinterPicker = true },
                    printFn = { targetAddress ->
                        isPrinting = true
                        scope.launch {
                            // The ESC/POS bytes are rebuilt from args on each print, so a retry
                            // sends the same receipt again.
                            val bytes = buildEscPosReceipt(args)
                            val result = printEscPosOverBluetooth(context, targetAddress, bytes)
                            // Reset before the snackbar, because showSnackbar suspends until the
                            // snackbar is dismissed and the Print button would otherwise stay
                            // disabled that long.
                            isPrinting = false
                            // Success shows a fixed message, and a failure shows the message
                            // carried by the result.
                            val message = when (result) {
                                is BluetoothPrintResult.Success -> "Printed"
                                is BluetoothPrintResult.Failure -> result.message
                            }
                            // Uses the same snackbar host as the permission denial message.
                            snackbarHostState.showSnackbar(message)
                        }
                    },
                )
            }
        },
        onChangePrinter = {
            withBluetoothPermission(
                permissionLauncher = permissionLauncher,
                hasBtPermission = hasBtPermission,
                pendingActionAfterPermission = { pendingActionAfterPermission = it },
            ) { showPrinterPicker = true }
        },
        onDone = onDone,
    )

    // The dialog stays composed until it is dismissed or a printer is picked; both paths set the
    // flag back to false.
    if (showPrinterPicker) {
        // Selecting a printer saves it through the view model and then prints right away to that
        // address, rather than waiting for the printer state to reflect the save.
        BluetoothPrinterPickerDialog(
            onDismiss = { showPrinterPicker = false },
            onSelected = { address, name ->
                viewModel.savePrinter(address, name)
                showPrinterPicker = false
                isPrinting = true
                scope.launch {
                    // Same print sequence as the saved-printer path, but aimed at the address just
                    // picked.
                    val bytes = buildEscPosReceipt(args)
                    val result = printEscPosOverBluetooth(context, address, bytes)
                    // Cleared before the snackbar for the same reason as on the saved-printer
                    // path.
                    isPrinting = false
                    val message = when (result) {
                        is BluetoothPrintResult.Success -> "Printed"
                        is BluetoothPrintResult.Failure -> result.message
                    }
                    // Shows either the fixed success text or the failure message.
                    snackbarHostState.showSnackbar(message)
                }
            },
        )
    }
}

/**
 * Prints to the saved printer if there is one; otherwise asks the user to choose a printer first.
 */
private fun printOrPickPrinter(
    printer: ReceiptPrinterState,
    showPrinterPicker: () -> Unit,
    printFn: (address: String) -> Unit,
) {
    // Copied to a local so the null check below can smart-cast it to String.
    val address = printer.address
    // For example, a state with a null address opens the picker, and any non-null address goes
    // straight to printFn.
    if (address == null) showPrinterPicker() else printFn(address)
}

/**
 * The permission flag is a snapshot taken when the call is made, so the check relies on the caller
 * passing the current state value.
 */
private fun withBluetoothPermission(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasBtPermission: Boolean,
    pendingActionAfterPermission: (() -> Unit) -> Unit,
    action: () -> Unit,
) {
    if (hasBtPermission) {
        action()
    } else {
        // Stored before launching the request, so the result callback finds the action when the
        // dialog returns.
        pendingActionAfterPermission(action)
        // Shows the system dialog; the outcome arrives in the launcher callback in ReceiptRoute,
        // not here.
        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
}

/**
 * Stateless layout that only calls back out; the printer name, printing flag and snackbar host are
 * all supplied by the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScreen(
    args: ReceiptArgs,
    modifier: Modifier,
    printerName: String?,
    isPrinting: Boolean,
    snackbarHostState: SnackbarHostState,
    onShare: () -> Unit,
    onPrint: () -> Unit,
    onChangePrinter: () -> Unit,
    onDone: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Receipt") },
                navigationIcon = {
                    IconButton(onClick = onDone) { Icon(Icons.Filled.Close, contentDescription = "Done") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The caller's modifier, with fillMaxWidth appended, goes only on the receipt body, so
            // only that region is recorded for sharing.
            ReceiptContent(args = args, modifier = modifier.fillMaxWidth())
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Both buttons have weight 1, so they split the row evenly after the 12dp gap.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f)) { Text("Share") }
                    OutlinedButton(
                        onClick = onPrint,
                        modifier = Modifier.weight(1f),
                        enabled = !isPrinting,
                    ) {
                        // While printing, a spinner replaces the icon and label inside the same
                        // button.
                        if (isPrinting) {
                            CircularProgressIndicator(modifier = Modifier.height(20.dp))
                        } else {
                            Icon(imageVector = Icons.Filled.Print, contentDescription = null)
                            Text(" Print")
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // A null name is treated as no printer chosen, and the same null check sets the
                // label of the button below.
                Text(
                    text = if (printerName != null) "Printer: $printerName" else "No printer selected",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = onChangePrinter) {
                    Text(if (printerName == null) "Select a Bluetooth printer" else "Change printer")
                }
            }
        }
    }
}

/**
 * Renders the receipt body that is both shown on screen and recorded for sharing.
 */
@Composable
private fun ReceiptContent(args: ReceiptArgs, modifier: Modifier = Modifier) {
    // Always black on white, independent of the app's light/dark theme.
    val receiptText = Color.Black
    // The background is applied before the padding, so the padded margin is also white in the
    // captured image.
    Column(modifier = modifier.background(Color.White).padding(20.dp)) {
        Text(
            text = args.organizationName,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
            color = receiptText,
        )
        Text(
            text = formatDateTime(args.createdAtMillis),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
            color = receiptText,
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = receiptText)
        Spacer(Modifier.height(8.dp))
        // Each item takes one row, with the name and quantity line on the left and the item's own
        // subtotal on the right; the subtotal is read from the item, not computed here.
        args.items.forEach { item ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.bodyMedium, color = receiptText)
                    Text(
                        "${item.quantity} x ${Money(item.unitPrice).format(args.currency)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = receiptText,
                    )
                }
                Text(Money(item.subtotal).format(args.currency), color = receiptText)
            }
            Spacer(Modifier.height(4.dp))
        }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = receiptText)
        Spacer(Modifier.height(8.dp))
        // Total, amount received and change are all taken as given from args and are not
        // recalculated from the items.
        ReceiptTotalRow("Total", Money(args.totalAmount).format(args.currency))
        ReceiptTotalRow("Amount received", Money(args.amountReceived).format(args.currency))
        ReceiptTotalRow("Change", Money(args.change).format(args.currency))
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Thank you for your business!",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
            color = receiptText,
        )
    }
}

/**
 * Uses a fixed black colour to match the rest of the receipt, so the row stays readable on the
 * white background in either theme.
 */
@Composable
private fun ReceiptTotalRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = Color.Black)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, color = Color.Black)
    }
}
