package com.printer.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.connection.PrinterConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PrinterStandIn

/**
 * A BluetoothConnection to [standIn], as a phone with Bluetooth on and its permissions granted
 * opens it. The test class runs with ShadowRfcommBluetoothDevice.
 */
fun bluetoothLink(standIn: PrinterStandIn): PrinterConnection {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    PrinterStandIn.bluetooth = standIn
    val connection = BluetoothConnection()
    runBlocking { connection.connect(ConnectionParams.Bluetooth("AA:BB:CC:DD:EE:02")) }
    return connection
}
