package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiEncryption
import com.printer.sdk.util.ByteUtils

/**
 * Reads WiFi station settings from the printer over one connection, one request and one reply per
 * call. Every outcome, including thrown exceptions, comes back as a Result.
 */
class CommonCommands(
    private val connection: PrinterConnection
) {
    
    /**
     * Gets WiFi station (STA) encryption type.
     */
    suspend fun getWifiStaEncryption(): Result<WifiEncryption> {
        return try {
            // Runs before the write so that leftover bytes from an earlier exchange are not read
            // as the reply to this request.
            clearReadBuffer()

            // The key goes out as two little-endian bytes, so 0x0079 becomes 0x79 then 0x00.
            // valueLength 0x01 asks for a single byte.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x0079),
                level = 0x01,
                valueLength = 0x01
            )

            // Nothing is read unless the write succeeded. A write Failure or Loading is returned
            // as it is.
            when (val result = connection.write(command)) {
                is Result.Success -> {
                    // A single read with a 2000 ms limit. A read Failure or Loading is passed back
                    // unchanged.
                    when (val readResult = connection.read(timeoutMs = 2000L)) {
                        is Result.Success -> {
                            val response = readResult.data
                            if (response.isNotEmpty()) {
                                // Only the first byte is used, and any extra bytes are ignored.
                                // The mask keeps the value in 0..255, so a byte of -1 is looked up
                                // as 255, not -1.
                                val encryption = WifiEncryption.fromValue(response[0].toInt() and 0xFF)
                                // A byte with no matching WifiEncryption gets the parse error
                                // code. This keeps it apart from an empty reply, which uses
                                // GetWifiStaEncryptionFail.
                                if (encryption != null) {
                                    Result.Success(encryption)
                                } else {
                                    Result.Failure(
                                        PrinterError.CommunicationError(
                                            "Failed to parse WiFi STA encryption response",
                                            errorCode = UXPErrorCode.ParseWifiEncryptionResponseFail.value
                                        )
                                    )
                                }
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA encryption: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaEncryptionFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                        is Result.Loading -> readResult
                    }
                }
                is Result.Failure -> result
                is Result.Loading -> result
            }
        } catch (e: Exception) {
            // Any exception thrown by a step above ends here, with the cause attached.
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA encryption",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaEncryptionFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) IP address.
     */
    suspend fun getWifiStaIp(): Result<String> {
        return try {
            clearReadBuffer()
            // Asks for 4 value bytes, one per octet of the address.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x0081),
                level = 0x01,
                valueLength = 0x04
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeoutMs = 2000L)) {
                        is Result.Success -> {
                            val response = readResult.data
                            // bytesToIp is only reached with at least 4 bytes. A shorter reply
                            // fails with GetWifiStaIpFail.
                            if (response.size >= 4) {
                                val ipAddress = bytesToIp(response)
                                Result.Success(ipAddress)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA IP: insufficient data",
                                        errorCode = UXPErrorCode.GetWifiStaIpFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                        is Result.Loading -> readResult
                    }
                }
                is Result.Failure -> result
                is Result.Loading -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA IP",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaIpFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) password.
     */
    suspend fun getWifiStaPassword(): Result<String> {
        return try {
            clearReadBuffer()
            // valueLength 0x20 asks for up to 32 bytes of text.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x007D),
                level = 0x01,
                valueLength = 0x20
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeoutMs = 2000L)) {
                        is Result.Success -> {
                            val response = readResult.data
                            // Only an empty reply is rejected here. Any non-empty reply, whatever
                            // its length, is passed to decodeWifiText.
                            if (response.isNotEmpty()) {
                                val password = decodeWifiText(response)
                                Result.Success(password)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA password: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaPasswordFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                        is Result.Loading -> readResult
                    }
                }
                is Result.Failure -> result
                is Result.Loading -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA password",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaPasswordFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) SSID.
     */
    suspend fun getWifiStaSsid(): Result<String> {
        return try {
            clearReadBuffer()
            // Same 32-byte request as the password, with key 0x007C in place of 0x007D.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x007C),
                level = 0x01,
                valueLength = 0x20
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeoutMs = 2000L)) {
                        is Result.Success -> {
                            val response = readResult.data
                            // As with the password, the only check is for an empty reply. Its own
                            // error code tells an SSID failure apart from a password failure.
                            if (response.isNotEmpty()) {
                                val ssid = decodeWifiText(response)
                                Result.Success(ssid)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA SSID: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaSsidFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                        is Result.Loading -> readResult
                    }
                }
                is Result.Failure -> result
                is Result.Loading -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA SSID",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaSsidFail.value
                )
            )
        }
    }
    
}
