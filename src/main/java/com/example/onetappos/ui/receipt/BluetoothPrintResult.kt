package com.example.onetappos.ui.receipt

/** The outcome of a print job: done, or a message to show the user. */
sealed interface BluetoothPrintResult {
    data object Success : BluetoothPrintResult
    data class Failure(val message: String) : BluetoothPrintResult
}
