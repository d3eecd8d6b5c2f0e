package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterLanguage
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils

// Suspending setters that send printer configuration commands over the connection
// and wrap any failure in a Result.
class CommonCommands(
    private val connection: PrinterConnection
) {

    suspend fun setWifiApSsid(ssid: String): Result<Unit> {
        return try {
            // The SSID is always requested as a 32-byte value, whatever the input length.
            val ssidValue = buildFixedLengthBytes(ssid, 32)
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x007A), 0x01, ssidValue)
            connection.write(cmd)
        } catch (e: Exception) {
            // Only thrown exceptions are wrapped here. A Failure returned by write is passed back
            // unchanged, without this error code.
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP SSID", e,
                    UXPErrorCode.SetWifiApSsidFail.value
                )
            )
        }
    }

    suspend fun setWifiApPassword(password: String): Result<Unit> {
        return try {
            // The password is requested as a fixed 32-byte value, the same length as the SSID.
            val passwordValue = buildFixedLengthBytes(password, 32)
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x007B), 0x01, passwordValue)
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP password", e,
                    UXPErrorCode.SetWifiApPasswordFail.value
                )
            )
        }
    }

    suspend fun setWifiApIp(ip: String): Result<Unit> {
        // The address is checked before the try, so a string that ipToBytes rejects returns an
        // InvalidParameterError and nothing is written.
        val ipBytes = ipToBytes(ip) ?: return Result.Failure(
            PrinterError.InvalidParameterError(
                "Invalid WiFi AP IP address: $ip",
                code = UXPErrorCode.InvalidWifiIpAddress.value
            )
        )
        return try {
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x0080), 0x01, ipBytes)
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP IP", e,
                    UXPErrorCode.SetWifiApIpFail.value
                )
            )
        }
    }

    suspend fun setUtf8InputMode(mode: Int): Result<Unit> {
        return try {
            // Out-of-range modes are clamped rather than rejected: 5 is sent as 1 and -3 as 0.
            val modeValue = mode.coerceIn(0, 1).toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x01A2), 0x01, byteArrayOf(modeValue))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set UTF-8 input mode", e,
                    UXPErrorCode.SetUtf8InputModeFail.value
                )
            )
        }
    }

    suspend fun setVietnameseTextTransform(mode: Int): Result<Unit> {
        return try {
            // Clamped to 0..2, so 7 is sent as 2 and -1 as 0.
            val modeValue = mode.coerceIn(0, 2).toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x0136), 0x01, byteArrayOf(modeValue))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set Vietnamese text transform", e,
                    UXPErrorCode.SetVietnameseTransformFail.value
                )
            )
        }
    }

    suspend fun setReprintSwitch(enabled: Boolean): Result<Unit> {
        return try {
            val value = if (enabled) 0x01.toByte() else 0x00.toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x00EC), 0x01, byteArrayOf(value))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set reprint switch", e,
                    UXPErrorCode.SetReprintSwitchFail.value
                )
            )
        }
    }

    suspend fun setPrinterLanguage(language: PrinterLanguage): Result<Unit> {
        return try {
            // Both Chinese variants set key 0x012C to 1 and differ only in the byte sent for key
            // 0x012F: 0 for simplified, 1 for traditional.
            when (language) {
                PrinterLanguage.ENGLISH -> {
                    // English writes only key 0x012C, so whatever value key 0x012F holds is left
                    // as it is.
                    val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x012C), 0x01, byteArrayOf(0x00))
                    connection.write(cmd)
                }
                PrinterLanguage.CHINESE_SIMPLIFIED -> {
                    val cmd1 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x012C), 0x01, byteArrayOf(0x01))
                    val result1 = connection.write(cmd1)
                    // The second key is written only after the first write succeeds; otherwise the
                    // first failure is returned and the variant key is never sent.
                    if (result1 is Result.Success) {
                        val cmd2 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x012F), 0x01, byteArrayOf(0x00))
                        connection.write(cmd2)
                    } else {
                        result1
                    }
                }
                PrinterLanguage.CHINESE_TRADITIONAL -> {
                    val cmd1 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x012C), 0x01, byteArrayOf(0x01))
                    val result1 = connection.write(cmd1)
                    if (result1 is Result.Success) {
                        val cmd2 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(0x012F), 0x01, byteArrayOf(0x01))
                        connection.write(cmd2)
                    } else {
                        result1
                    }
                }
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set printer language", e,
                    UXPErrorCode.SetPrinterLanguageFail.value
                )
            )
        }
    }

}
