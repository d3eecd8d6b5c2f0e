/*
 * Opens a Bluetooth serial (SPP over RFCOMM) link to a remote device by its address and exposes it
 * through the PrinterConnection interface, with suspend calls that run on the IO dispatcher.
 * connect validates its input, closes any earlier link through disconnect, and then opens a new
 * socket. The socket and both streams are kept in fields that read, write and isConnected all
 * share. Every failure, including timeouts and IO exceptions, is returned as Result.Failure with
 * an error code rather than thrown.
 */
package com.printer.sdk.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.PrinterIoLogger
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth connection implementation using Bluetooth SPP protocol
 */
class BluetoothConnection : PrinterConnection {
    
    /**
     * Null when the device has no Bluetooth adapter; connect then fails with
     * BluetoothNotSupported.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var socket: BluetoothSocket? = null
    /**
     * Both streams are taken from the socket only after connect succeeds and are cleared by
     * disconnect; read and write return NotConnectedError while they are null.
     */
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    
    // Standard SPP UUID
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    
    init {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }
    
    /**
     * Checks run in a fixed order (parameter type, adapter present, adapter enabled, address
     * format), and the first one that fails is returned.
     */
    override suspend fun connect(params: ConnectionParams): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (params !is ConnectionParams.Bluetooth) {
                return@withContext Result.Failure(PrinterError.InvalidParameterError("Expected Bluetooth connection parameters", errorCode = UXPErrorCode.BluetoothParamsInvalid.value))
            }
            
            val adapter = bluetoothAdapter
            if (adapter == null) {
                return@withContext Result.Failure(PrinterError.UnsupportedOperationError("Bluetooth not supported on this device", errorCode = UXPErrorCode.BluetoothNotSupported.value))
            }
            
            if (!adapter.isEnabled) {
                return@withContext Result.Failure(PrinterError.ConnectionError("Bluetooth is not enabled", errorCode = UXPErrorCode.BluetoothDisabled.value))
            }

             // address 가 유효한지 확인
            if (params.address.isBlank() || !Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}").matches(params.address)) {
                // The regex needs six colon-separated hex pairs, so "00:11:22:aa:bb:CC" passes and
                // is uppercased before the device lookup, while "001122AABBCC" or a dash-separated
                // address is rejected.
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Invalid Bluetooth address format",
                        errorCode = UXPErrorCode.BluetoothAddressInvalid.value
                    )
                )
            }
            
            // Disconnect if already connected
            disconnect()
            
            // Cancel discovery if it is running
            if (adapter.isDiscovering) {
                // An active discovery scan slows down a connection attempt, so it is stopped
                // first.
                adapter.cancelDiscovery()
            }

            // If this block runs past 10000 ms, withTimeout throws a TimeoutCancellationException,
            // which is an Exception, so the catch below reports it as BluetoothConnectFail.
            withTimeout(10000) {
                // Get the Bluetooth device
                val device = adapter.getRemoteDevice(params.address.uppercase())
                // Create socket with SPP UUID
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                // Connect to the device
                socket?.connect()
                inputStream = socket?.inputStream
                outputStream = socket?.outputStream
            }
            
            Result.Success(Unit)
        } catch (e: Exception) {
            // A socket whose connect failed is closed, not kept in the field.
            runCatching { socket?.close() }
            // With the socket cleared, isConnected reports false after a failed attempt.
            socket = null
            Result.Failure(PrinterError.ConnectionError("Failed to connect via Bluetooth: ${e.message}", e, UXPErrorCode.BluetoothConnectFail.value))
        }
    }
    
    /**
     * The streams are closed before the socket, and the fields are cleared only after every close
     * has returned normally.
     */
    override suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Close streams
            inputStream?.close()
            outputStream?.close()
            
            // Close socket
            socket?.close()
            
            inputStream = null
            outputStream = null
            socket = null
            
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(PrinterError.ConnectionError("Failed to disconnect: ${e.message}", e, UXPErrorCode.DisconnectFail.value))
        }
    }
    
    override fun isConnected(): Boolean {
        // False when no socket exists; otherwise this reflects the socket's own connected state.
        return socket?.isConnected == true
    }
    
    /**
     * Polls available() instead of blocking in read. A missing reply within the timeout yields an
     * empty success, not a failure.
     */
    override suspend fun read(timeout: Long): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }
            
            val stream = inputStream ?: return@withContext Result.Failure(
                PrinterError.NotConnectedError("Input stream not available", errorCode = UXPErrorCode.InputStreamNotAvailable.value)
            )
            
            withTimeoutOrNull(timeout) {
                // The poll interval is a tenth of the timeout, with a floor of 10 ms. For example,
                // 2000 gives 200 ms and at most 10 polls, and 50 gives 10 ms.
                val pollIntervalMs = (timeout / 10).coerceAtLeast(10)
                var elapsedTime = 0L
                while (elapsedTime < timeout) {
                    val available = stream.available()
                    if (available > 0) {
                        // At most 4096 bytes are taken per call, and any bytes beyond that stay in
                        // the stream for the next read.
                        val buffer = ByteArray(available.coerceAtMost(4096))
                        val bytesRead = stream.read(buffer)
                        return@withTimeoutOrNull if (bytesRead > 0) {
                            val result = buffer.copyOf(bytesRead)
                            PrinterIoLogger.logRead("Bluetooth", result)
                            Result.Success(result)
                        } else {
                            // A read that returns 0 or -1 is reported as an empty result.
                            Result.Success(ByteArray(0))
                        }
                    }
                    delay(pollIntervalMs)
                    elapsedTime += pollIntervalMs
                }
                Result.Success(ByteArray(0))
            } ?: Result.Success(ByteArray(0))
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to read data: ${e.message}", e, UXPErrorCode.ReadDataFail.value))
        }
    }
    
    /**
     * Empty data is rejected before any bytes are sent.
     */
    override suspend fun write(data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }
            
            if (data.isEmpty()) {
                return@withContext Result.Failure(PrinterError.InvalidParameterError("Data cannot be empty", errorCode = UXPErrorCode.DataEmpty.value))
            }
            
            val stream = outputStream ?: return@withContext Result.Failure(
                PrinterError.NotConnectedError("Output stream not available", errorCode = UXPErrorCode.OutputStreamNotAvailable.value)
            )
            
            // Write data in chunks for large data
            val chunkSize = 1024
            // Data goes out in flushed 1024-byte slices. For example, 2500 bytes are sent as 1024,
            // 1024 and 452. An exception part-way returns a failure after earlier slices were
            // already sent.
            var offset = 0
            
            while (offset < data.size) {
                val remainingBytes = data.size - offset
                val bytesToWrite = minOf(chunkSize, remainingBytes)
                stream.write(data, offset, bytesToWrite)
                stream.flush()
                offset += bytesToWrite
            }
            
            // Logged once, as the whole array, only after every slice has been written.
            PrinterIoLogger.logWrite("Bluetooth", data)
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to write data: ${e.message}", e, UXPErrorCode.WriteDataFail.value))
        }
    }
}
