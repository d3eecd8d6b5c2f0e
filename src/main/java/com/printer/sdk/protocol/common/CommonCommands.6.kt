package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiHotspotInfo
import com.printer.sdk.util.ByteUtils

/**
 * Each call clears pending input, writes one request and reads one reply on the shared connection.
 * Nothing here pairs a reply with its request, so two calls interleaved on one connection could
 * each read the other's reply. Errors, including exceptions, come back as Result.Failure instead
 * of being thrown.
 */
internal class CommonCommands(private val connection: PrinterConnection) {

    // ========== Wifi Commands ==========

    /**
     * Gets the WiFi AP Password.
     *   key 0x007B, level 1, value length 32
     * The response is decoded as text.
     *
     * @return Result containing the WiFi AP Password
     */
    suspend fun getWifiApPassword(): Result<String> {
        return try {
            // Stale bytes from an earlier exchange are dropped first, so the read below sees only
            // the reply to this request.
            clearReadBuffer()

            // Key 123 is 0x007B as listed above, and a 32-byte value is requested.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(123),
                level = 1,
                valueLength = 32
            )
            // A write failure is passed back unchanged, without the GetWifiApPasswordFail code.
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeoutMs = 2000L)) {
                is Result.Success -> {
                    val response = readResult.data
                    // A zero-length reply is reported as failure instead of being decoded into an
                    // empty password.
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi AP password: empty response",
                                errorCode = UXPErrorCode.GetWifiApPasswordFail.value,
                            )
                        )
                    }

                    val password = decodeWifiText(response)
                    Result.Success(password)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            // Any exception from clearing, writing, reading or decoding ends here, with the cause
            // kept.
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi AP password",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiApPasswordFail.value,
                )
            )
        }
    }

    /**
     * Gets the WiFi AP SSID.
     *   key 0x007A, level 1, value length 32
     * The response is decoded as text.
     *
     * @return Result containing the WiFi AP SSID
     */
    suspend fun getWifiApSsid(): Result<String> {
        return try {
            clearReadBuffer()

            // Key 122 is 0x007A as listed above.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(122),
                level = 1,
                valueLength = 32
            )
            // Unlike getWifiHotspots, a write failure here keeps its own error and does not get
            // GetWifiApSsidFail.
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeoutMs = 2000L)) {
                is Result.Success -> {
                    val response = readResult.data
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi AP SSID: empty response",
                                errorCode = UXPErrorCode.GetWifiApSsidFail.value,
                            )
                        )
                    }

                    val ssid = decodeWifiText(response)
                    Result.Success(ssid)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi AP SSID",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiApSsidFail.value,
                )
            )
        }
    }

    /**
     * Scans for wifi hotspots near the printer.
     *
     * Procedure:
     * 1) DO: "wifi_scan"
     * 2) read the scan response
     * 3) decode and parse it into hotspot entries
     *
     * @return Result containing a list of WiFi hotspot information
     */
    suspend fun getWifiHotspots(): Result<List<WifiHotspotInfo>> {
        return try {
            clearReadBuffer()

            // Step 1: DO wifi_scan
            when (val result = connection.write(buildDoCommand("wifi_scan"))) {
                is Result.Success -> {}
                is Result.Failure -> return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to send WiFi scan command",
                        errorCode = UXPErrorCode.WifiScanFail.value,
                    )
                )
            }

            // Wait for the scan response.
            val response = readWifiScanResponse()

            // A scan that returns no bytes is reported as WifiScanFail, not as a parse failure.
            if (response.isEmpty()) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to get WiFi hotspots: empty response",
                        errorCode = UXPErrorCode.WifiScanFail.value,
                    )
                )
            }

            val text = decodeWifiText(response)
            val hotspots = parseWifiHotspots(text)
            // An empty list counts as a parse failure, so a scan that finds no hotspots also
            // fails. Success always holds at least one entry.
            if (hotspots.isEmpty()) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to parse WiFi scan response",
                        errorCode = UXPErrorCode.ParseWifiScanResponseFail.value,
                    )
                )
            }
            Result.Success(hotspots)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi hotspots",
                    e,
                    errorCode = UXPErrorCode.WifiScanFail.value,
                )
            )
        }
    }

    /**
     * Gets the WiFi STA DHCP status.
     *   key 0x0082, level 1, value length 1
     * The first response byte is the status; non-zero => DHCP, 0 => STATIC
     *
     * @return Result.Success(true) when DHCP is enabled, Result.Success(false) when STATIC,
     *         Result.Failure on error.
     */
    suspend fun getWifiStaDhcp(): Result<Boolean> {
        return try {
            clearReadBuffer()

            // Key 130 is 0x0082, and only one byte is requested.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(130),
                level = 1,
                valueLength = 1
            )
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeoutMs = 2000L)) {
                is Result.Success -> {
                    val response = readResult.data
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi STA DHCP: empty response",
                                errorCode = UXPErrorCode.GetWifiStaDhcpFail.value,
                            )
                        )
                    }
                    // Only the first byte counts: 0x01 or any other non-zero value gives true
                    // (DHCP), 0x00 gives false (STATIC), and any further bytes are ignored.
                    val isDhcp = response[0] != 0x00.toByte()
                    Result.Success(isDhcp)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi STA DHCP",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiStaDhcpFail.value,
                )
            )
        }
    }

}
