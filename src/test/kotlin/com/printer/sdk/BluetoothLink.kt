package com.printer.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/**
 * A test of one printer on a BluetoothConnection to a printer stand-in; the subclass runs with
 * ShadowRfcommBluetoothDevice.
 */
abstract class BluetoothStandInTest {
    protected val standIn = PrinterStandIn()
    protected val connection = bluetoothLink(standIn)
    protected val ok = Result.Success(Unit)

    @After
    fun closeLink() {
        runBlocking { connection.disconnect() }
        standIn.close()
    }

    /** What the printer received since the last call. */
    protected fun sentBytes(): ByteArray {
        Thread.sleep(100)
        return standIn.received().also { standIn.clearReceived() }
    }

    protected fun sent(): String = String(sentBytes(), Charsets.ISO_8859_1)
}
