package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils

// Sends query commands to a printer and turns the replies into results: print width,
// printer model, printer version and Wi-Fi mode.
class CommonCommands(private val connection: PrinterConnection) {

    suspend fun getPrintWidth(): Result<Int> {
        return try {
            // This runs before every write, so whatever it discards can never be taken as the
            // reply to the command sent next.
            clearReadBuffer()
            // Key 204 holds the print width as a 2-byte little-endian value
            val key = ByteUtils.intTo2BytesLE(204)
            val command = buildGetKeyCommand(key, 1, 2)
            // A write failure returns at once and nothing is read.
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(2000L)) {
                        is Result.Success -> {
                            val responseData = readResult.data
                            // Empty is tested before the length check so an empty reply gets its
                            // own error code; a 1-byte reply falls through to the
                            // insufficient-data code.
                            if (responseData.isEmpty()) {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get print width: empty response",
                                        errorCode = UXPErrorCode.GetPrintWidthEmptyFail.value
                                    )
                                )
                            } else if (responseData.size >= 2) {
                                // Low byte comes first, so the bytes 0x40 0x02 give 0x0240 = 576.
                                Result.Success(ByteUtils.bytesToInt2LE(responseData))
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get print width: insufficient data",
                                        errorCode = UXPErrorCode.GetPrintWidthInsufficientFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                        else -> @Suppress("UNCHECKED_CAST") (readResult as Result<Int>)
                    }
                }
                is Result.Failure -> writeResult
                else -> @Suppress("UNCHECKED_CAST") (writeResult as Result<Int>)
            }
        } catch (e: Exception) {
            // Any exception thrown while building, writing or parsing ends up here with this
            // command's own error code.
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get print width", e,
                    errorCode = UXPErrorCode.GetPrintWidthFail.value
                )
            )
        }
    }

    suspend fun getPrinterModel(): Result<String> {
        return try {
            clearReadBuffer()
            // Key 4 holds the model name, up to 32 bytes
            val key = ByteUtils.intTo2BytesLE(4)
            val command = buildGetKeyCommand(key, 1, 32)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(2000L)) {
                        is Result.Success -> {
                            // Control and format characters such as NUL padding in the 32-byte
                            // field are removed before trim. An empty reply still succeeds with an
                            // empty string.
                            val model = String(readResult.data)
                                .replace("\\p{C}".toRegex(), "")
                                .trim()
                            Result.Success(model)
                        }
                        is Result.Failure -> readResult
                        else -> @Suppress("UNCHECKED_CAST") (readResult as Result<String>)
                    }
                }
                is Result.Failure -> writeResult
                else -> @Suppress("UNCHECKED_CAST") (writeResult as Result<String>)
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get printer model", e,
                    errorCode = UXPErrorCode.GetPrinterModelFail.value
                )
            )
        }
    }

    suspend fun getPrinterVersion(): Result<String> {
        return try {
            clearReadBuffer()
            // The version is requested by name, unlike the other queries, which use numeric keys.
            val command = buildGetValCommand("printer_version")
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(2000L)) {
                        is Result.Success -> {
                            // Same cleanup as the model name; an empty reply gives an empty
                            // version string rather than a failure.
                            val version = String(readResult.data)
                                .replace("\\p{C}".toRegex(), "")
                                .trim()
                            Result.Success(version)
                        }
                        is Result.Failure -> readResult
                        else -> @Suppress("UNCHECKED_CAST") (readResult as Result<String>)
                    }
                }
                is Result.Failure -> writeResult
                else -> @Suppress("UNCHECKED_CAST") (writeResult as Result<String>)
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get printer version", e,
                    errorCode = UXPErrorCode.GetPrinterVersionFail.value
                )
            )
        }
    }

    suspend fun getPrinterWifiMode(): Result<Int> {
        return try {
            clearReadBuffer()
            // Key 120 holds the Wi-Fi mode as a single byte
            val key = ByteUtils.intTo2BytesLE(120)
            val command = buildGetKeyCommand(key, 1, 1)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(2000L)) {
                        is Result.Success -> {
                            val responseData = readResult.data
                            // The mask turns the signed byte into 0..255 (byte 0xFF gives 255, not
                            // -1), so the -1 returned for an empty reply can never clash with a
                            // real mode.
                            val mode = if (responseData.isEmpty()) -1 else responseData[0].toInt() and 0xFF
                            Result.Success(mode)
                        }
                        is Result.Failure -> readResult
                        else -> @Suppress("UNCHECKED_CAST") (readResult as Result<Int>)
                    }
                }
                is Result.Failure -> writeResult
                else -> @Suppress("UNCHECKED_CAST") (writeResult as Result<Int>)
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get printer Wi-Fi mode", e,
                    errorCode = UXPErrorCode.GetWifiModeFail.value
                )
            )
        }
    }
}
