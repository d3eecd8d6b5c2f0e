/*
 * Talks to a printer over a TCP socket. It stores one socket and its two streams in fields that
 * connect fills, disconnect clears, and read and write use. All blocking work runs on the IO
 * dispatcher. Each operation catches exceptions and returns a Result.Failure with a UXPErrorCode
 * value, so callers check the Result instead of catching exceptions. connect must succeed before
 * read or write, which otherwise return NotConnectedError.
 */
package com.printer.sdk.connection

import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.PrinterIoLogger
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * WiFi/LAN connection over TCP/IP.
 *
 * Connects to a TCP socket on the printer at the specified IP and port.
 */
class WiFiConnection : PrinterConnection {

    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    override suspend fun connect(params: ConnectionParams): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only WiFi parameters carry an ip and port, so any other ConnectionParams subtype is
            // rejected before touching the network.
            if (params !is ConnectionParams.WiFi) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Expected WiFi connection parameters",
                        errorCode = UXPErrorCode.WifiParamsInvalid.value
                    )
                )
            }

            if (params.ip.isBlank()) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "IP address cannot be empty",
                        errorCode = UXPErrorCode.IpAddressEmpty.value
                    )
                )
            }

            // Closes any socket left from an earlier connect, so reconnecting does not leave the
            // old socket and streams open.
            disconnect()

            withTimeout(params.timeout) {
                socket = Socket().apply {
                    // params.timeout serves both as the coroutine timeout and, converted to int
                    // milliseconds, as the socket's own connect timeout.
                    connect(
                        InetSocketAddress(params.ip, params.port),
                        params.timeout.toInt()
                    )
                    // Bounds each blocking stream read to 5000 ms. After that a
                    // SocketTimeoutException is thrown, which read reports as a
                    // CommunicationError.
                    soTimeout = 5000
                }
                inputStream = socket?.inputStream
                outputStream = socket?.outputStream
            }

            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.ConnectionError(
                    "Failed to connect via WiFi: ${e.message}",
                    e,
                    errorCode = UXPErrorCode.WifiConnectFail.value
                )
            )
        }
    }

    override suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Each close is null-safe, so calling disconnect with nothing open still returns
            // Success.
            inputStream?.close()
            outputStream?.close()
            socket?.close()

            inputStream = null
            outputStream = null
            socket = null

            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.ConnectionError(
                    "Failed to disconnect: ${e.message}",
                    e,
                    errorCode = UXPErrorCode.DisconnectFail.value
                )
            )
        }
    }

    override fun isConnected(): Boolean {
        // Socket.isConnected stays true after close, so isClosed must also be checked to tell that
        // a closed socket is no longer usable.
        return socket?.isConnected == true && socket?.isClosed == false
    }

    override suspend fun read(timeout: Long): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }

            val stream = inputStream ?: return@withContext Result.Failure(
                PrinterError.NotConnectedError(
                    "Input stream not available",
                    errorCode = UXPErrorCode.InputStreamNotAvailable.value
                )
            )

            withTimeout(timeout) {
                val buffer = ByteArray(4096)
                // One read call returns whatever has arrived, up to 4096 bytes. Longer replies
                // need repeated calls to read.
                val bytesRead = stream.read(buffer)

                if (bytesRead > 0) {
                    // Trims the buffer to the bytes received. For example, 10 received bytes yield
                    // a 10-byte array rather than 4096.
                    val data = buffer.copyOf(bytesRead)
                    PrinterIoLogger.logRead("WiFi", data)
                    Result.Success(data)
                } else {
                    // End of stream (-1) and zero bytes both give an empty array with Success, not
                    // a failure.
                    Result.Success(ByteArray(0))
                }
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to read data: ${e.message}",
                    e,
                    errorCode = UXPErrorCode.ReadDataFail.value
                )
            )
        }
    }

    override suspend fun write(data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }

            // Empty payloads are rejected before any I/O, so nothing is sent or logged.
            if (data.isEmpty()) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Data cannot be empty",
                        errorCode = UXPErrorCode.DataEmpty.value
                    )
                )
            }

            outputStream?.write(data)
            // Flush pushes buffered bytes to the printer before Success is returned.
            outputStream?.flush()
            // Logging happens only after write and flush have not thrown.
            PrinterIoLogger.logWrite("WiFi", data)

            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to write data: ${e.message}",
                    e,
                    errorCode = UXPErrorCode.WriteDataFail.value
                )
            )
        }
    }
}
