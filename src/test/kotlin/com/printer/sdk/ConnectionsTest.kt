/*
 * Each test builds one connection type, checks its refusals before and after connecting, checks
 * its parameter validation, and carries bytes both ways. WiFi points at standIn.listen(),
 * Bluetooth goes through bluetoothLink, USB runs under ShadowUsbBulkConnection with
 * PrinterStandIn.usb set, and the serial test loops bytes through a named pipe. PrinterSDK state
 * is global: initialize sets the context and the logging for later tests, and one test clears the
 * context by reflection. Error codes are read through codeOf, which expects a Failure.
 */
package com.printer.sdk

import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.os.Environment
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.connection.SerialConnection
import com.printer.sdk.connection.USBConnection
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PrinterStandIn
import standin.ShadowRfcommBluetoothDevice
import standin.ShadowUsbBulkConnection

/** PrinterSDK.initialize and the four connections, each carrying bytes both ways to the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class, ShadowUsbBulkConnection::class])
class ConnectionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = PrinterStandIn()
    private val ping = "PING".toByteArray()
    private val ok = Result.Success(Unit)

    @After
    fun tearDown() = standIn.close()

    private fun codeOf(result: Result<*>) = (result as Result.Failure).error.errorCode

    /** Writes PING, the stand-in answers PONG, which the connection reads back. */
    private suspend fun roundTrip(connection: PrinterConnection) {
        // The reply is queued before the write, so it is ready when read waits up to 2000 ms.
        standIn.reply("PONG".toByteArray())
        assertEquals(ok, connection.write(ping))
        assertEquals("PONG", String((connection.read(2000) as Result.Success).data))
        // What the link delivered must equal PING byte for byte.
        assertArrayEquals(ping, standIn.received())
        assertEquals(ok, connection.disconnect())
        // After disconnect, the connection must report itself closed.
        assertFalse(connection.isConnected())
    }

    /** Read and write when not connected, and empty data once connected. */
    private suspend fun refusesWithoutALinkOrData(connection: PrinterConnection, connect: suspend () -> Unit) {
        // Order matters: both refusals must come before connect runs, and the empty write must
        // come after it, because DataEmpty is only checked on an open link.
        assertEquals(UXPErrorCode.PrinterNotConnected.value, codeOf(connection.write(ping)))
        assertEquals(UXPErrorCode.PrinterNotConnected.value, codeOf(connection.read(100)))
        connect()
        assertEquals(UXPErrorCode.DataEmpty.value, codeOf(connection.write(ByteArray(0))))
    }

    @Test
    fun initializeLogsRealWritesAndReadsToTheLogFile() = runBlocking {
        PrinterSDK.initialize(app, enableIoLog = true)
        // The log lives in the app's external documents folder, or in filesDir when that is null;
        // deleting it first leaves only this test's lines.
        val log = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: app.filesDir, "SDK_log.txt")
        log.delete()
        val connection = PrinterSDK.createWiFiConnection()
        connection.connect(ConnectionParams.WiFi("127.0.0.1", standIn.listen()))
        roundTrip(connection)
        val text = log.readText()
        // With logging on, each write and each read becomes one line: the connection tag, WRITE or
        // READ, and the bytes as uppercase hex with no separators.
        assertTrue(text, text.contains("[WiFi] WRITE 50494E47\n") && text.contains("[WiFi] READ 504F4E47\n"))

        // Calling initialize again without enableIoLog turns logging off, so the write below must
        // leave the log text unchanged.
        PrinterSDK.initialize(app)
        connection.connect(ConnectionParams.WiFi("127.0.0.1", standIn.listen()))
        connection.write(ping)
        assertEquals(text, log.readText())
    }

    @Test
    fun usbConnectionNeedsInitialize() {
        // Clears the private context field by reflection, as if initialize never ran;
        // createUSBConnection then throws IllegalStateException.
        PrinterSDK::class.java.getDeclaredField("context").apply { isAccessible = true }.set(PrinterSDK, null)
        val error = runCatching { PrinterSDK.createUSBConnection() }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun bluetoothCarriesBytesBothWays() = runBlocking {
        val connection = bluetoothLink(standIn)
        assertTrue(connection.isConnected())
        roundTrip(connection)
    }

    @Test
    fun bluetoothRefusals() = runBlocking {
        val connection = BluetoothConnection()
        refusesWithoutALinkOrData(connection) {
            // bluetoothLink grants the permissions, enables the adapter and registers standIn; its
            // own link is closed at once so that this connection can open one.
            bluetoothLink(standIn).disconnect()
            assertEquals(ok, connection.connect(ConnectionParams.Bluetooth("AA:BB:CC:DD:EE:03")))
        }
        // Parameters of the wrong type, an address with three groups instead of six, and a
        // disabled adapter each fail connect with their own code.
        assertEquals(UXPErrorCode.BluetoothParamsInvalid.value, codeOf(connection.connect(ConnectionParams.WiFi("127.0.0.1"))))
        assertEquals(UXPErrorCode.BluetoothAddressInvalid.value, codeOf(connection.connect(ConnectionParams.Bluetooth("AA:BB:CC"))))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(UXPErrorCode.BluetoothDisabled.value, codeOf(connection.connect(ConnectionParams.Bluetooth("AA:BB:CC:DD:EE:FF"))))
    }

    @Test
    fun wifiCarriesBytesBothWaysAndRefusesBadParameters() = runBlocking {
        val connection = PrinterSDK.createWiFiConnection()
        refusesWithoutALinkOrData(connection) { connection.connect(ConnectionParams.WiFi("127.0.0.1", standIn.listen())) }
        roundTrip(connection)
        // An IP of a single space counts as empty, and Bluetooth parameters on a WiFi connection
        // are refused.
        assertEquals(UXPErrorCode.IpAddressEmpty.value, codeOf(connection.connect(ConnectionParams.WiFi(" "))))
        assertEquals(UXPErrorCode.WifiParamsInvalid.value, codeOf(connection.connect(ConnectionParams.Bluetooth("AA:BB:CC:DD:EE:FF"))))
    }

    /**
     * Builds a device whose only configuration has one printer-class interface carrying the given
     * endpoints; Builder.build needs a serial reader, which here returns a fixed serial.
     */
    private fun usbDevice(vararg endpoints: UsbEndpoint): UsbDevice {
        val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        printerInterface.setEndpoints(arrayOf(*endpoints))
        val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(printerInterface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Printer", "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false).build(object : IUsbSerialReader {
            override fun getSerial(packageName: String?) = "SN1"
            override fun asBinder() = null
        })
    }

    @Test
    fun usbCarriesBytesBothWaysOverBulkEndpoints() = runBlocking {
        PrinterSDK.initialize(app)
        // Registers standIn as the USB peer before the connection is created.
        PrinterStandIn.usb = standIn
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val connection = PrinterSDK.createUSBConnection()
        refusesWithoutALinkOrData(connection) {
            // Address 0x81 has bit 7 set, which marks a USB IN endpoint, so it is the bulk IN and
            // 0x01 the bulk OUT.
            assertEquals(ok, connection.connect(ConnectionParams.USB(usbDevice(UsbEndpoint(0x81, bulk, 64, 0), UsbEndpoint(0x01, bulk, 64, 0)))))
        }
        roundTrip(connection)
        // A lone interrupt endpoint offers no bulk pair, so a fresh USBConnection fails with
        // UsbEndpointsNotFound.
        val noBulk = usbDevice(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10))
        assertEquals(UXPErrorCode.UsbEndpointsNotFound.value, codeOf(USBConnection(app).connect(ConnectionParams.USB(noBulk))))
        assertEquals(UXPErrorCode.UsbParamsInvalid.value, codeOf(connection.connect(ConnectionParams.WiFi("127.0.0.1"))))
    }

    @Test
    fun serialPortCarriesBytesThroughTheNativeLibrary() = runBlocking {
        // A named pipe made with mkfifo acts as the tty: what the connection writes into it comes
        // back on read, so no reply is queued. The host must provide mkfifo.
        val fifo = File(app.cacheDir, "ttyFIFO")
        fifo.delete()
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        val connection = SerialConnection(app)
        refusesWithoutALinkOrData(connection) { assertEquals(ok, connection.connect(ConnectionParams.SerialPort(fifo.path, 115200))) }
        assertEquals(ok, connection.write(ping))
        assertArrayEquals(ping, (connection.read(1000) as Result.Success).data)
        assertEquals(ok, connection.disconnect())
        assertFalse(connection.isConnected())

        // Covers an empty path, a baud rate of 0, a path that doesn't exist, and parameters of
        // another type, each with its own code.
        assertEquals(UXPErrorCode.SerialPathEmpty.value, codeOf(connection.connect(ConnectionParams.SerialPort(""))))
        assertEquals(UXPErrorCode.BaudRateInvalid.value, codeOf(connection.connect(ConnectionParams.SerialPort(fifo.path, 0))))
        assertEquals(UXPErrorCode.SerialDeviceNotFound.value, codeOf(connection.connect(ConnectionParams.SerialPort("/dev/no-such-tty"))))
        assertEquals(UXPErrorCode.SerialParamsInvalid.value, codeOf(connection.connect(ConnectionParams.WiFi("127.0.0.1"))))
    }
}
