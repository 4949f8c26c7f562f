package com.example.onetappos.ui.receipt

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Well-known UUID for the Bluetooth Serial Port Profile. */
private val SERIAL_PORT_PROFILE_UUID: UUID =
    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Connects to a Bluetooth (Classic SPP) printer and writes [bytes] (an ESC/POS payload)
 * to it. Runs on an IO dispatcher; connection and permission failures are returned as a
 * [BluetoothPrintResult.Failure]. The socket is always closed afterwards.
 */
suspend fun printEscPosOverBluetooth(
    context: Context,
    deviceAddress: String,
    bytes: ByteArray,
): BluetoothPrintResult = withContext(Dispatchers.IO) {
    // Declared outside the try so the finally block can close it even when connect or write
    // throws.
    var socket: BluetoothSocket? = null
    try {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return@withContext BluetoothPrintResult.Failure("This device has no Bluetooth adapter.")
        if (!adapter.isEnabled) {
            return@withContext BluetoothPrintResult.Failure("Turn on Bluetooth and try again.")
        }

        val device = adapter.getRemoteDevice(deviceAddress)
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID)
        // Discovery still running slows down connect(), so it is cancelled first.
        adapter.cancelDiscovery()
        socket.connect()
        socket.outputStream.write(bytes)
        // Flush so every buffered byte is sent before the socket closes in finally.
        socket.outputStream.flush()
        BluetoothPrintResult.Success
    } catch (e: IOException) {
        // Covers failures from both connect and write, including a printer that is off or out of
        // range.
        BluetoothPrintResult.Failure("Couldn't reach the printer. Check it's powered on and in range.")
    } catch (e: SecurityException) {
        // Bluetooth permission not granted.
        BluetoothPrintResult.Failure("Bluetooth permission is required to print.")
    } finally {
        try {
            socket?.close()
        } catch (_: IOException) {
            // Best-effort close; nothing useful to do if it fails.
        }
    }
}
