package com.example.onetappos.ui.receipt

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows a snackbar telling the user Bluetooth permission is required to print,
 * with an "Open Settings" action that opens the app's settings.
 */
suspend fun showBluetoothPermissionSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    // Suspends until the snackbar is dismissed, times out or its action is tapped.
    val result = snackbarHostState.showSnackbar(
        message = "Bluetooth permission is required to print.",
        actionLabel = "Open Settings",
    )
    // Settings opens only on an action tap. A dismissal or timeout does nothing.
    if (result == SnackbarResult.ActionPerformed) {
        openAppSettings(context)
    }
}
