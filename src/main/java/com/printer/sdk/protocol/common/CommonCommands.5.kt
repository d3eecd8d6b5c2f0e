package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils
import kotlin.text.Charsets

/**
 * Each getter clears the read buffer, writes one get-key command and takes the next read as its
 * reply. Nothing matches a reply to its request, so calls on one connection should not overlap.
 */
class CommonCommands(
    private val connection: PrinterConnection
) {
    /**
     * Get the printer's serial number.
     *
     * Key: 0x0001, Level: 0x01, Value length: 32 bytes
     */
    suspend fun getSerialNumber(): Result<String> {
        return try {
            // This runs before the write so that the read below is this command's reply.
            clearReadBuffer()
            val getSerialCommand = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x0001),
                level = 0x01,
                valueLength = 32
            )

            // A write failure is returned as is, and no read is attempted.
            when (val writeResult = connection.write(getSerialCommand)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(2000)) {
                is Result.Success -> {
                    val rawSerial = String(readResult.data, Charsets.UTF_8)
                    // Remove all control characters, then trim surrounding whitespace
                    val cleaned = rawSerial.replace("\\p{C}".toRegex(), "").trim()
                    // A reply of "SN12" followed by 28 NUL bytes yields "SN12". Invalid UTF-8
                    // becomes U+FFFD, which \p{C} keeps.
                    Result.Success(cleaned)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            // Only thrown exceptions get this error code. Failures returned by write or read pass
            // through with their own error.
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get serial number",
                    e,
                    UXPErrorCode.GetSerialNumberFail.value
                )
            )
        }
    }

    /**
     * Get UTF-8 input mode status (Key: 0x01A2, Level: 0x01, Value length: 1 byte).
     *
     * @return the first byte of the reply as an unsigned value, or -1 if the reply is empty.
     */
    suspend fun getUtf8InputMode(): Result<Int> {
        return try {
            clearReadBuffer()

            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x01A2),
                level = 0x01,
                valueLength = 1
            )

            when (val writeResult = connection.write(command)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(2000)) {
                is Result.Success -> {
                    // The mask keeps the result in 0..255, so a byte 0xFF gives 255 rather than
                    // -1. That leaves -1 free to mean an empty reply.
                    val value = if (readResult.data.isNotEmpty()) readResult.data[0].toInt() and 0xFF else -1
                    Result.Success(value)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get UTF-8 input mode",
                    e,
                    UXPErrorCode.GetUtf8InputModeFail.value
                )
            )
        }
    }

    /**
     * Get Vietnamese text transform status (Key: 0x0136, Level: 0x01, Value length: 1 byte).
     *
     * @return the first byte of the reply as an unsigned value, or -1 if the reply is empty.
     */
    suspend fun getVietnameseTextTransform(): Result<Int> {
        return try {
            clearReadBuffer()

            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x0136),
                level = 0x01,
                valueLength = 1
            )

            when (val writeResult = connection.write(command)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(2000)) {
                is Result.Success -> {
                    val value = if (readResult.data.isNotEmpty()) readResult.data[0].toInt() and 0xFF else -1
                    Result.Success(value)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get Vietnamese text transform",
                    e,
                    UXPErrorCode.GetVietnameseTransformFail.value
                )
            )
        }
    }

    /**
     * Get the printer's WiFi access point IP address.
     *
     * Key: 0x0080, Level: 0x01, Value length: 4 bytes
     */
    suspend fun getWifiApIp(): Result<String> {
        return try {
            clearReadBuffer()
            val getIpCommand = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(0x0080),
                level = 0x01,
                valueLength = 4
            )

            when (val writeResult = connection.write(getIpCommand)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(2000)) {
                is Result.Success -> {
                    // A short reply fails without a cause exception. Replies longer than 4 bytes
                    // go to bytesToIp whole.
                    if (readResult.data.size < 4) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "Failed to get WiFi AP IP: insufficient data",
                                errorCode = UXPErrorCode.GetWifiApIpFail.value
                            )
                        )
                    }
                    val ipAddress = bytesToIp(readResult.data)
                    Result.Success(ipAddress)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi AP IP",
                    e,
                    UXPErrorCode.GetWifiApIpFail.value
                )
            )
        }
    }
}
