package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils

// This file shows part 2 of 11 of the class CommonCommands. This part holds the packet
// sending helpers, the font download and the Arabic text transform query. It uses these
// members declared in other parts:
//   private fun buildDoCommand(command: String): ByteArray
//   private fun buildGetKeyCommand(key: ByteArray, level: Int, valueLength: Int): ByteArray
//   private suspend fun clearReadBuffer()
//   suspend fun getPackLength(): Result<Int>
//   private sealed class OtaPacketResult

/**
 * Common utility commands
 */
class CommonCommands(
    private val connection: PrinterConnection
) {
    companion object {
        // Response status codes
        private const val STATUS_SUCCESS = 0
        private const val STATUS_TIMEOUT = 1
        private const val STATUS_BUSY = 2
        private const val STATUS_DATA_ERROR = 3
        private const val STATUS_ADDRESS_ERROR = 4
        private const val STATUS_UPDATE_FILE_ERROR = 5
    }

    private sealed class PacketResult {
        data class Success(val status: Int) : PacketResult()
        object Timeout : PacketResult()
        object Error : PacketResult()
    }

    /**
     * Sends the packet at most twice. Any non-Success result, whether Timeout or Error, triggers
     * exactly one resend of the same bytes. No expected offset is passed, so the echoed offset is
     * not checked here.
     */
    private suspend fun sendPacketWithRetry(packet: ByteArray): Boolean {
        val result = sendSinglePacket(packet)
        if (result is PacketResult.Success) return true
        val retryResult = sendSinglePacket(packet)
        return retryResult is PacketResult.Success
    }

    /**
     * A short response or a mismatched offset gives ParseFail, and so does a status outside 0..5.
     * Codes 1..5 become StatusError with the code kept. A thrown exception is reported as Timeout.
     */
    private suspend fun sendSingleOtaPacket(
        packet: ByteArray,
        offset: Int
    ): OtaPacketResult {
        return try {
            val writeResult = connection.write(packet)
            if (writeResult is Result.Failure) return OtaPacketResult.WriteFail
            val readResult = connection.read(2000)
            when (readResult) {
                is Result.Failure -> OtaPacketResult.Timeout
                is Result.Success -> {
                    val data = readResult.data
                    // The response echoes the packet offset in bytes 3..6 and the status in byte 7
                    if (data.size >= 8 && ByteUtils.bytesToInt4LE(data.copyOfRange(3, 7)) == offset) {
                        // Masking reads the status as unsigned 0..255, so a byte such as 0xFF
                        // gives 255 and not -1.
                        val errorCode = data[7].toInt() and 0xFF
                        when (errorCode) {
                            STATUS_SUCCESS -> OtaPacketResult.Success(errorCode)
                            STATUS_TIMEOUT,
                            STATUS_BUSY,
                            STATUS_DATA_ERROR,
                            STATUS_ADDRESS_ERROR,
                            STATUS_UPDATE_FILE_ERROR -> OtaPacketResult.StatusError(errorCode)
                            else -> OtaPacketResult.ParseFail
                        }
                    } else {
                        OtaPacketResult.ParseFail
                    }
                }
            }
        } catch (e: Exception) {
            OtaPacketResult.Timeout
        }
    }

    private suspend fun sendSinglePacket(
        packet: ByteArray,
        expectedOffsetBytes: Int? = null
    ): PacketResult {
        return try {
            connection.write(packet)
            val readResult = connection.read(2000)
            when (readResult) {
                is Result.Failure -> PacketResult.Timeout
                is Result.Success -> {
                    val data = readResult.data
                    if (data.size >= 8) {
                        val configData = ByteUtils.bytesToInt4LE(data.copyOfRange(3, 7))
                        val errorCode = data[7].toInt() and 0xFF
                        // The echoed offset is checked only when the caller supplies one. With
                        // null, any status-0 response counts as Success.
                        if (expectedOffsetBytes != null && configData != expectedOffsetBytes) {
                            PacketResult.Error
                        } else {
                            // Unlike the OTA path, every nonzero status collapses to Error and the
                            // code is not kept.
                            when (errorCode) {
                                STATUS_SUCCESS -> PacketResult.Success(errorCode)
                                else -> PacketResult.Error
                            }
                        }
                    } else {
                        PacketResult.Error
                    }
                }
            }
        } catch (e: Exception) {
            PacketResult.Timeout
        }
    }

    suspend fun fontDownload(
        fontData: ByteArray,
        onProgress: (Int) -> Unit
    ): Result<Unit> {
        return try {
            val packLengthResult = getPackLength()
            if (packLengthResult is Result.Failure) return packLengthResult
            val packLength = (packLengthResult as Result.Success).data

            val command = buildDoCommand("font_download")
            var offset = 0
            while (offset < fontData.size) {
                // The last segment may be shorter. For example, 1000 bytes with packLength 256
                // gives segments of 256, 256, 256 and 232.
                val segmentLength = minOf(packLength, fontData.size - offset)
                val segment = fontData.copyOfRange(offset, offset + segmentLength)
                val crc = ByteUtils.crc32(segment)

                // Offset, length and CRC are each 4 bytes little-endian, and the CRC covers only
                // this segment.
                val packet = ByteUtils.merge(
                    command,
                    ByteUtils.intTo4BytesLE(offset),
                    ByteUtils.intTo4BytesLE(segmentLength),
                    ByteUtils.intTo4BytesLE(crc),
                    segment
                )

                if (!sendPacketWithRetry(packet)) {
                    return Result.Failure(
                        PrinterError.CommunicationError(
                            "Font download: failed at offset $offset after retry",
                            errorCode = UXPErrorCode.FontDownloadRetryFail.value
                        )
                    )
                }

                offset += segmentLength
                // This is an integer percentage, so offset 512 of 1000 reports 51. It reaches 100
                // only after the last segment. Empty fontData skips the loop, so no progress is
                // reported and the division never runs.
                val progress = ((offset * 100) / fontData.size)
                onProgress(progress)
            }

            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to download font",
                    e,
                    errorCode = UXPErrorCode.FontDownloadFail.value
                )
            )
        }
    }

    suspend fun getArabicTextTransform(): Result<Int> {
        return try {
            // Clearing first keeps stale bytes from an earlier exchange from being read as the
            // value.
            clearReadBuffer()
            // GET_KEY for key 0x0130, level 1, value_len 1
            val cmd = buildGetKeyCommand(ByteUtils.intTo2BytesLE(0x0130), 1, 1)
            val writeResult = connection.write(cmd)
            if (writeResult is Result.Failure) return writeResult

            val readResult = connection.read(2000)
            if (readResult is Result.Failure) return readResult

            val data = (readResult as Result.Success).data
            // An empty response yields -1. Otherwise the first byte is returned as unsigned
            // 0..255.
            val value = if (data.isEmpty()) -1 else data[0].toInt() and 0xFF
            Result.Success(value)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get Arabic text transform",
                    e,
                    errorCode = UXPErrorCode.GetArabicTransformFail.value
                )
            )
        }
    }

}
