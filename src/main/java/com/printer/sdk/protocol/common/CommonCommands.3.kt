package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils

// Common printer commands shared across protocols.
class CommonCommands(
    /** Raw connection for direct byte-level I/O (clearReadBuffer, read, write). */
    private val connection: PrinterConnection
) {

    // ================================================================
    // Status Query
    // ================================================================

    /**
     * Get battery level.
     *
     * Returns the integer battery value parsed from the printer's text response,
     * or 0 if the response is not a number.
     *
     * @return [Result.Success] with battery level,
     *         or [Result.Failure] with exception details.
     */
    suspend fun getBatteryLevel(): Result<Int> {
        return try {
            // Drain stale bytes first so a late reply from an earlier request is not parsed as
            // this one's response.
            clearReadBuffer()
            val command = buildGetValCommand("bat_ratio")
            connection.write(command).flatMap {
                connection.read(2000L).map { data ->
                    // Strip control characters before parsing the number
                    val response = String(data, Charsets.UTF_8)
                        .replace("\\p{C}".toRegex(), "")
                        .trim()
                    // An empty or non-numeric reply gives 0, so callers cannot tell it apart from
                    // a real reading of 0.
                    response.toIntOrNull() ?: 0
                }
            }
        } catch (e: Exception) {
            // This catches only thrown exceptions. Failures returned by write or read come back as
            // their own Result.
            Result.Failure(PrinterError.CommunicationError(
                "Failed to get battery level", e, UXPErrorCode.GetBatteryLevelFail.value))
        }
    }

    /**
     * Get Ethernet switch state.
     *
     * @return [Result.Success] with true if Ethernet is enabled,
     *         false if disabled, or [Result.Failure] with exception details.
     */
    suspend fun getEthernetSwitch(): Result<Boolean> {
        return try {
            clearReadBuffer()
            // The key goes out as 2 little-endian bytes: 131 becomes 0x83 0x00.
            val command = buildGetKeyCommand(ByteUtils.intTo2BytesLE(131), 1, 1)
            connection.write(command).flatMap {
                connection.read(2000L).flatMap { data ->
                    if (data.isEmpty()) {
                        Result.Failure(PrinterError.CommunicationError(
                            "Failed to get Ethernet switch: empty response", null,
                            UXPErrorCode.GetEthernetSwitchFail.value))
                    } else {
                        // Only the first byte is checked, and any nonzero value counts as enabled.
                        val state = data[0].toInt()
                        Result.Success(state != 0)
                    }
                }
            }
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError(
                "Failed to get Ethernet switch", e, UXPErrorCode.GetEthernetSwitchFail.value))
        }
    }

    /**
     * Get pack length (4-byte LE).
     *
     * @return [Result.Success] with packet length in bytes (-1 if the response is
     *         shorter than 4 bytes), or [Result.Failure] with exception details.
     */
    suspend fun getPackLength(): Result<Int> {
        return try {
            clearReadBuffer()
            val command = buildGetValCommand("pack_length")
            connection.write(command).flatMap {
                connection.read(2000L).map { data ->
                    val length = if (data.size >= 4) {
                        ByteUtils.bytesToInt4LE(data)
                    } else {
                        -1
                    }
                    length
                }
            }
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError(
                "Failed to get pack length", e, UXPErrorCode.GetPackLengthFail.value))
        }
    }

    /**
     * Get the paper type configured on the printer.
     *
     * @return [Result.Success] with the parsed [PaperType],
     *         or [Result.Failure] on timeout, parse failure or exception.
     */
    suspend fun getPaperType(): Result<PaperType> {
        return try {
            clearReadBuffer()
            val cmd = buildGetKeyCommand(ByteUtils.intTo2BytesLE(206), 1, 1)
            connection.write(cmd).flatMap {
                connection.read(2000L).flatMap { data ->
                    if (data.isEmpty()) {
                        Result.Failure(PrinterError.TimeoutError(
                            "Read paper type timed out", null,
                            UXPErrorCode.PaperTypeReadTimeout.value))
                    } else {
                        val paperType = parsePaperTypeResponse(data)
                        // A null from parsing means the reply arrived but was not recognized, so
                        // it gets a different error code from the timeout.
                        if (paperType != null) {
                            Result.Success(paperType)
                        } else {
                            Result.Failure(PrinterError.CommunicationError(
                                "Failed to parse paper type response", null,
                                UXPErrorCode.ParsePaperTypeResponseFail.value))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError(
                "Failed to get paper type", e, UXPErrorCode.GetPaperTypeFail.value))
        }
    }

}
