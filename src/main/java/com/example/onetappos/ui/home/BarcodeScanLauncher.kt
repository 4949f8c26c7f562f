package com.example.onetappos.ui.home

import android.content.Context
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Launches the Google code scanner, which provides its own full-screen UI. [onScanned] fires with
 * the raw value of a successful read (reads without a raw value are dropped); [onError] fires with
 * a user-facing message if the scan fails. Cancelling the scanner (error code 201) is a normal
 * exit, not a failure, so it is ignored rather than reported.
 */
fun launchBarcodeScan(
    context: Context,
    onScanned: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // A new client is fetched on every call. A successful read with a null raw value calls neither
    // callback, so the caller gets no signal at all.
    GmsBarcodeScanning.getClient(context)
        .startScan()
        .addOnSuccessListener { barcode -> barcode.rawValue?.let(onScanned) }
        .addOnFailureListener { e ->
            if ((e as? MlKitException)?.errorCode == MlKitException.CODE_SCANNER_CANCELLED) return@addOnFailureListener
            // Failures that are not MlKitException, or carry unlisted codes, fall through to the
            // generic connection message.
            onError(scanErrorMessage(e))
        }
}

/** Friendly copy for the barcode-scanner module failures we can reasonably distinguish. */
private fun scanErrorMessage(e: Exception): String = when ((e as? MlKitException)?.errorCode) {
    // Scanner unavailable / Play services too old
    MlKitException.CODE_SCANNER_UNAVAILABLE, MlKitException.CODE_SCANNER_GOOGLE_PLAY_SERVICES_VERSION_TOO_OLD -> "The barcode scanner needs an update. Connect to the internet and try again."
    // Camera permission not granted
    MlKitException.CODE_SCANNER_CAMERA_PERMISSION_NOT_GRANTED -> "Camera permission is needed to scan a barcode."
    else -> "Couldn't open the scanner. Check your connection and try again."
}
