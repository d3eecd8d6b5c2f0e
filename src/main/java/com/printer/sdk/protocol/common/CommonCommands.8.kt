package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils
import kotlin.math.min

/**
 * Each public command catches exceptions and returns them as a Result.Failure carrying a
 * command-specific UXPErrorCode, so callers only need to branch on the Result.
 */
class CommonCommands(
    private val connection: PrinterConnection
) {

    // ========================================
    // Wifi Switch
    // ========================================

    /**
     * Get WiFi switch state
     * Sends a get_key command for key 0x84 and reads a one-byte value
     * @return Result<Boolean> true if the returned value is non-zero
     */
    suspend fun getWifiSwitch(): Result<Boolean> {
        return try {
            // Clears the read buffer first so that the first byte checked below comes from the
            // reply to this get_key command.
            clearReadBuffer()
            
            // Key 0x84 as 2 bytes little-endian, level 1, value length 1
            val keyBytes = ByteUtils.intTo2BytesLE(0x84)  // Little-endian (lsb first)
            val command = buildGetKeyCommand(keyBytes, level = 1, valueLength = 1)
            
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return writeResult as Result<Boolean>
            }
            
            when (val readResult = connection.read(2000)) {
                is Result.Success -> {
                    val data = readResult.data
                    // An empty reply is reported as a failure rather than as "off", so a missing
                    // answer is not mistaken for a disabled switch.
                    if (data.isEmpty()) {
                        Result.Failure(
                            PrinterError.CommunicationError(
                                "Failed to get WiFi switch: empty response",
                                errorCode = UXPErrorCode.GetWifiSwitchFail.value
                            )
                        )
                    } else {
                        // The first byte holds the switch value; non-zero means on
                        val wifiSwitch = data[0].toInt() != 0
                        Result.Success(wifiSwitch)
                    }
                }
                is Result.Failure -> readResult as Result<Boolean>
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi switch",
                    e,
                    errorCode = UXPErrorCode.GetWifiSwitchFail.value
                )
            )
        }
    }

    // ========================================
    // OTA Upgrade
    // ========================================

    /**
     * Upgrade OTA firmware
     * Sends a DO command to enter OTA mode, then uploads the firmware in chunks via the OTA command
     * @param firmwareData Firmware data to upload
     * @param progressBlock Progress callback (percent)
     * @return Result<UXPErrorCode> Success or error code
     */
    suspend fun otaUpgrade(
        firmwareData: ByteArray,
        progressBlock: (Int) -> Unit
    ): Result<UXPErrorCode> {
        return try {
            if (firmwareData.isEmpty()) {
                return Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Firmware data is empty",
                        errorCode = UXPErrorCode.FirmwareDataEmpty.value
                    )
                )
            }

            // Step 1: Send DO command to enter OTA mode
            val enterCommand = buildDoCommand("enter_ota")
            when (val writeResult = connection.write(enterCommand)) {
                is Result.Success -> {}
                is Result.Failure -> {
                    // The connection's own error is replaced here so callers always see
                    // OtaWriteFail when entering OTA mode fails.
                    return Result.Failure(
                        PrinterError.CommunicationError(
                            "Failed to enter OTA mode",
                            errorCode = UXPErrorCode.OtaWriteFail.value
                        )
                    )
                }
            }

            // Step 2: Get OTA max package size
            val packLengthResult = getPackLength()
            if (packLengthResult is Result.Failure) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to get OTA max package size",
                        errorCode = UXPErrorCode.OtaGetMaxPackageSize.value
                    )
                )
            }
            // This cast holds because a Failure has already returned above.
            val maxPackageSize = (packLengthResult as Result.Success).data
            // A size of zero would make each chunk empty and the offset would never advance, so
            // the loop below could never finish.
            if (maxPackageSize <= 0) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to get OTA max package size",
                        errorCode = UXPErrorCode.OtaGetMaxPackageSize.value
                    )
                )
            }

            // Step 3: Upload firmware data in chunks
            // OTA packet format: ota command + offset(4) + length(4) + crc32(4) + data
            val command = buildDoCommand("ota")
            
            var offset = 0
            val totalSize = firmwareData.size
            
            var timedOutDuringUpload = false

            while (offset < totalSize) {
                // The last chunk is shorter. For example, 2500 bytes with a maximum of 1024 gives
                // chunks of 1024, 1024 and 452 at offsets 0, 1024 and 2048.
                val currentPackSize = min(maxPackageSize, totalSize - offset)
                val packageData = firmwareData.copyOfRange(offset, offset + currentPackSize)
                
                // Calculate CRC32 for this package
                val crc = ByteUtils.crc32(packageData)
                
                // Build OTA packet
                val otaPacket = ByteUtils.merge(
                    command,
                    ByteUtils.intTo4BytesLE(offset),          // offset: 4 bytes little-endian
                    ByteUtils.intTo4BytesLE(currentPackSize), // length: 4 bytes little-endian
                    ByteUtils.intTo4BytesLE(crc),             // crc: 4 bytes little-endian
                    packageData                               // data
                )
                
                // Send packet, retrying as needed
                val sendResult = sendOtaPacketWithRetry(otaPacket, offset)
                
                when (sendResult) {
                    is OtaPacketResult.Success -> {
                        // The offset advances only after a packet succeeds, so any failure message
                        // reports the start of the packet that failed.
                        offset += currentPackSize
                        // The percentage rounds down and reaches 100 only after the last chunk.
                        // For example, 1024 of 2500 bytes gives 40.
                        val percent = (offset * 100) / totalSize
                        progressBlock(percent)
                    }
                    is OtaPacketResult.Timeout -> {
                        // Breaks instead of returning so the timeout is reported after the loop,
                        // with the offset still at the packet that timed out.
                        timedOutDuringUpload = true
                        break
                    }
                    is OtaPacketResult.ParseFail -> {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA response parse failed at offset $offset",
                                errorCode = UXPErrorCode.ResponseResolve.value
                            )
                        )
                    }
                    is OtaPacketResult.WriteFail -> {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA packet write failed at offset $offset",
                                errorCode = UXPErrorCode.OtaWriteFail.value
                            )
                        )
                    }
                    is OtaPacketResult.StatusError -> {
                        // A status error from the printer is turned into a specific UXPErrorCode
                        // rather than a generic communication error.
                        val errorCode = otaStatusToErrorCode(sendResult.status)
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA packet failed with status ${sendResult.status}",
                                errorCode = errorCode.value
                            )
                        )
                    }
                }
            }

            if (timedOutDuringUpload) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "OTA packet timeout at offset $offset after retry",
                        errorCode = UXPErrorCode.OtaRetryTooMuch.value
                    )
                )
            }

            Result.Success(UXPErrorCode.Success)
        } catch (e: Exception) {
            // Any exception during the upgrade, including one thrown by progressBlock, is reported
            // as UnknownError.
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to upgrade OTA firmware",
                    e,
                    errorCode = UXPErrorCode.UnknownError.value
                )
            )
        }
    }

    /**
     * Parse paper type from response
     */
    internal fun parsePaperTypeResponse(data: ByteArray): PaperType? {
        if (data.isEmpty()) return null
        
        // The paper type value is the last byte
        val paperTypeValue = data.last().toInt() and 0xFF
        return PAPER_TYPE_VALUES[paperTypeValue]
    }

    suspend fun resetPrinter(): Result<Unit> {
        return try {
            val command = buildDoCommand("reset_printer")
            // Only the write result is returned, and no reply is read. The same pattern is used by
            // restartWiFi and saveParameters.
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to reset printer", e, errorCode = UXPErrorCode.ResetPrinterFail.value))
        }
    }

    suspend fun restartWiFi(): Result<Unit> {
        return try {
            val command = buildDoCommand("restart_wifi")
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to restart WiFi", e, errorCode = UXPErrorCode.RestartWifiFail.value))
        }
    }

    suspend fun saveParameters(): Result<Unit> {
        return try {
            val command = buildDoCommand("save_param_zone")
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to save parameters", e, errorCode = UXPErrorCode.SaveParametersFail.value))
        }
    }
}
