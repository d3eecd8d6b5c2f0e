/*
 * Sends and receives printer bytes over an Android USB host link, taking the bulk IN and OUT
 * endpoints of the device's first interface. connect finds those endpoints, opens the device and
 * claims the interface. read polls the IN endpoint in short attempts until data arrives or its
 * timeout budget runs out. write splits the payload into chunks on the OUT endpoint. The handle,
 * both endpoints and the connected flag are shared by all four operations. connect sets them;
 * disconnect clears them. Each suspending call runs on Dispatchers.IO and reports problems as
 * Result.Failure instead of throwing, and read and write refuse to run until connect has
 * succeeded.
 */
package com.printer.sdk.connection

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.PrinterIoLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * USB connection implementation for printer communication.
 */
class USBConnection(private val context: Context) : PrinterConnection {
    /**
     * Open device handle. isConnected needs both this and the flag, so a handle left after a
     * failed step never counts as connected.
     */
    private var connection: UsbDeviceConnection? = null
    /**
     * If the interface has more than one bulk IN endpoint, the scan in connect keeps the last one
     * found.
     */
    private var inEndpoint: UsbEndpoint? = null
    /**
     * Same rule as the IN endpoint: the last bulk OUT endpoint in scan order wins.
     */
    private var outEndpoint: UsbEndpoint? = null
    /**
     * Set only after the interface is claimed. It is cleared by disconnect and by a failed bulk
     * write, which leaves the handle open.
     */
    private var _isConnected = false

    // Constants
    private object Constants {
        /**
         * Used both as the per-attempt bulkTransfer timeout and as the pause between attempts in
         * read.
         */
        const val READ_TIMEOUT_MS = 10L
        const val BUFFER_SIZE = 4096
        /**
         * Example: 25000 bytes go out as 10000, 10000 and 5000 when each transfer takes its whole
         * chunk.
         */
        const val WRITE_CHUNK_SIZE = 10000
        /**
         * Timeout in milliseconds for each chunk's bulkTransfer, not for the whole write.
         */
        const val WRITE_TIMEOUT = 5000
    }

    /**
     * Connects to a USB device.
     * 
     * @param params USB connection parameters containing the UsbDevice
     * @return Result indicating success or failure
     */
    override suspend fun connect(params: ConnectionParams): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // A wrong parameter type fails before any existing connection is touched.
                if (params !is ConnectionParams.USB) {
                    return@withContext Result.Failure(
                        PrinterError.InvalidParameterError(
                            "Expected USB connection parameters",
                            errorCode = UXPErrorCode.UsbParamsInvalid.value
                        )
                    )
                }

                // Resets the endpoints to null, so the check after the scan reflects only this
                // device and not one left from an earlier connection. The Result of this call is
                // ignored.
                disconnect() // Disconnect existing connection if any

                // The safe cast turns a missing or unexpected service into the unsupported error
                // instead of a ClassCastException.
                val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                    ?: return@withContext Result.Failure(
                        PrinterError.UnsupportedOperationError(
                            "USB not supported on this device",
                            errorCode = UXPErrorCode.UsbNotSupported.value
                        )
                    )
                val usbDevice = params.device

                // Find the bulk endpoints on the first interface
                val usbInterface = usbDevice.getInterface(0)
                for (i in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(i)
                    // Only bulk endpoints count; interrupt and other types are skipped whatever
                    // their direction.
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                            inEndpoint = endpoint
                        } else if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = endpoint
                        }
                    }
                }

                // Both directions are required because read uses only IN and write uses only OUT.
                if (inEndpoint == null || outEndpoint == null) {
                    return@withContext Result.Failure(
                        PrinterError.ConnectionError(
                            "Could not find USB endpoints",
                            errorCode = UXPErrorCode.UsbEndpointsNotFound.value
                        )
                    )
                }

                // Open the connection
                connection = usbManager.openDevice(usbDevice)
                // openDevice returns null when the device cannot be opened, for example without
                // USB permission.
                if (connection == null) {
                    return@withContext Result.Failure(
                        PrinterError.ConnectionError(
                            "Failed to open USB device",
                            errorCode = UXPErrorCode.UsbOpenFail.value
                        )
                    )
                }

                // Passing true asks Android to detach a kernel driver that holds the interface.
                if (!connection!!.claimInterface(usbInterface, true)) {
                    connection?.close()
                    connection = null
                    return@withContext Result.Failure(
                        PrinterError.ConnectionError(
                            "Failed to claim USB interface",
                            errorCode = UXPErrorCode.UsbClaimFail.value
                        )
                    )
                }

                // Set last, so the object never reports connected after a step that failed.
                _isConnected = true
                Result.Success(Unit)
            } catch (e: Exception) {
                // Any exception from the steps above, including ones from the USB calls, ends up
                // here as a connect failure.
                Result.Failure(
                    PrinterError.ConnectionError(
                        "Failed to connect via USB: ${e.message}",
                        cause = e,
                        errorCode = UXPErrorCode.UsbConnectFail.value
                    )
                )
            }
        }
    }

    /**
     * Disconnects from the USB device.
     * 
     * @return Result indicating success or failure
     */
    override suspend fun disconnect(): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Safe to call when never connected: it just resets the fields and succeeds.
                connection?.close()
                connection = null
                inEndpoint = null
                outEndpoint = null
                _isConnected = false
                Result.Success(Unit)
            } catch (e: Exception) {
                Result.Failure(
                    PrinterError.ConnectionError(
                        "Failed to disconnect: ${e.message}",
                        cause = e,
                        errorCode = UXPErrorCode.DisconnectFail.value
                    )
                )
            }
        }
    }

    /**
     * Checks if the connection is currently active.
     * 
     * @return true if connected, false otherwise
     */
    override fun isConnected(): Boolean {
        return _isConnected && connection != null
    }

    /**
     * Reads data from the USB device.
     * 
     * @param timeout Read timeout in milliseconds
     * @return Result containing the read byte array or an error
     */
    override suspend fun read(timeout: Long): Result<ByteArray> {
        return withContext(Dispatchers.IO) {
            try {
                if (!isConnected()) {
                    return@withContext Result.Failure(
                        PrinterError.NotConnectedError()
                    )
                }

                // Local copies keep the handle and endpoint fixed for the loop even if the fields
                // are cleared meanwhile.
                val conn = connection
                    ?: return@withContext Result.Failure(
                        PrinterError.NotConnectedError(
                            "USB connection not available",
                            errorCode = UXPErrorCode.UsbConnectionNotAvailable.value
                        )
                    )
                val inEP = inEndpoint
                    ?: return@withContext Result.Failure(
                        PrinterError.NotConnectedError(
                            "USB endpoint not available",
                            errorCode = UXPErrorCode.UsbEndpointNotAvailable.value
                        )
                    )

                // total counts only the nominal 10 ms per attempt. The time spent inside
                // bulkTransfer is not added, so wall time can approach twice the timeout.
                var total = 0L
                val readTimeout = Constants.READ_TIMEOUT_MS

                // Example: with a timeout of 35, attempts run at totals 0, 10, 20 and 30, then 40
                // exits. A timeout of zero or less makes no attempt and fails at once.
                while (total < timeout) {
                    // A new buffer each attempt, so the copy returned never shares memory with
                    // later reads.
                    val buffer = ByteArray(Constants.BUFFER_SIZE)
                    val length = conn.bulkTransfer(
                        inEP, 
                        buffer, 
                        buffer.size, 
                        readTimeout.toInt()
                    )

                    // Zero and negative counts, which cover bulkTransfer timeouts and errors, are
                    // both treated as no data and retried. The first non-empty transfer is
                    // returned alone, up to 4096 bytes, so longer replies need further read calls.
                    if (length > 0) {
                        val data = buffer.copyOf(length)
                        PrinterIoLogger.logRead("USB", data)
                        return@withContext Result.Success(data)
                    }

                    // delay suspends rather than blocks, so cancelling the coroutine stops the
                    // polling here.
                    delay(readTimeout)
                    total += readTimeout
                }

                // Reached only when every attempt came back empty.
                Result.Failure(
                    PrinterError.TimeoutError(
                        "USB read timeout",
                        errorCode = UXPErrorCode.UsbReadTimeout.value
                    )
                )
            } catch (e: Exception) {
                Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to read data: ${e.message}",
                        cause = e,
                        errorCode = UXPErrorCode.ReadDataFail.value
                    )
                )
            }
        }
    }

    /**
     * Writes data to the USB device.
     * 
     * @param data Byte array to write
     * @return Result indicating success or failure
     */
    override suspend fun write(data: ByteArray): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                if (!isConnected()) {
                    return@withContext Result.Failure(
                        PrinterError.NotConnectedError()
                    )
                }

                // Empty data is rejected before the handle and endpoint checks.
                if (data.isEmpty()) {
                    return@withContext Result.Failure(
                        PrinterError.InvalidParameterError(
                            "Data cannot be empty",
                            errorCode = UXPErrorCode.DataEmpty.value
                        )
                    )
                }

                val conn = connection
                    ?: return@withContext Result.Failure(
                        PrinterError.NotConnectedError(
                            "USB connection not available",
                            errorCode = UXPErrorCode.UsbConnectionNotAvailable.value
                        )
                    )
                val outEP = outEndpoint
                    ?: return@withContext Result.Failure(
                        PrinterError.NotConnectedError(
                            "USB endpoint not available",
                            errorCode = UXPErrorCode.UsbEndpointNotAvailable.value
                        )
                    )

                // Write data in chunks
                var offset = 0
                while (offset < data.size) {
                    // The last chunk is whatever remains, so no transfer asks for bytes past the
                    // end of data.
                    val chunkSize = minOf(Constants.WRITE_CHUNK_SIZE, data.size - offset)
                    val chunk = data.copyOfRange(offset, offset + chunkSize)
                    
                    // Returns the count actually transferred, or a negative value on failure or
                    // timeout.
                    val bytesWritten = conn.bulkTransfer(
                        outEP, 
                        chunk, 
                        chunk.size, 
                        Constants.WRITE_TIMEOUT
                    )
                    
                    // Only a negative count aborts. Offset then advances by the count that came
                    // back, so bytes the transfer did not take go out in the next one.
                    if (bytesWritten < 0) {
                        // Bulk transfer failed
                        _isConnected = false
                        // Because the flag is now false, later reads and writes return
                        // NotConnectedError until connect runs again, and connect closes the old
                        // handle first.
                        return@withContext Result.Failure(
                            PrinterError.CommunicationError(
                                "USB bulk transfer failed",
                                errorCode = UXPErrorCode.UsbBulkTransferFail.value
                            )
                        )
                    }
                    
                    // A count of zero leaves offset unchanged, so the same bytes are sent again on
                    // the next pass.
                    offset += bytesWritten
                }

                // Logged once, as the whole payload, and only after every chunk went out. Failed
                // writes are not logged.
                PrinterIoLogger.logWrite("USB", data)
                Result.Success(Unit)
            } catch (e: Exception) {
                // Exceptions from copying or from the transfer itself are reported as a write
                // failure rather than thrown.
                Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to write data: ${e.message}",
                        cause = e,
                        errorCode = UXPErrorCode.WriteDataFail.value
                    )
                )
            }
        }
    }
}
