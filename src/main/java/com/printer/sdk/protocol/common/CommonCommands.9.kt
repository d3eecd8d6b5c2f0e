package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.ByteUtils

/**
 * Each setter builds one set-key command and writes it over the shared connection, returning a
 * Failure with its own error code instead of throwing.
 */
class CommonCommands(private val connection: PrinterConnection) {
    
    // ======================== Paper Settings ========================
    
    /**
     * Set paper type
     * @param paperType Paper type
     */
    suspend fun setPaperType(paperType: PaperType): Result<Unit> {
        return try {
            // The when has no else branch, so adding a PaperType constant will not compile until
            // it is given a wire value here.
            val value = when (paperType) {
                PaperType.CONTINUOUS -> 0
                PaperType.LABEL -> 2
                PaperType.BLACK_MARK_FRONT_2INCH -> 7
                PaperType.BLACK_MARK_FRONT_3INCH -> 8
                PaperType.BLACK_MARK_BACK_2INCH -> 13
                PaperType.BLACK_MARK_BACK_3INCH -> 14
            }
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(206),
                1,
                byteArrayOf(value.toByte())
            )
            // Whatever Result the write returns is passed through unchanged; only exceptions are
            // mapped to the paper-type error code.
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set paper type", e, UXPErrorCode.SetPaperTypeFail.value))
        }
    }
    
    /**
     * Set print density
     * @param density Density level (0-15)
     */
    suspend fun setPrintDensity(density: Int): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(203),
                1,
                byteArrayOf(density.coerceIn(0, 15).toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set print density", e, UXPErrorCode.SetPrintDensityFail.value))
        }
    }
    
    /**
     * Set print width
     * @param width Width in pixels
     */
    suspend fun setPrintWidth(width: Int): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(204),
                1,
                ByteUtils.intTo2BytesLE(width)
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set print width", e, UXPErrorCode.SetPrintWidthFail.value))
        }
    }
    
    // ======================== Connection Settings ========================
    
    /**
     * Set Ethernet switch
     * @param enabled true to enable, false to disable
     */
    suspend fun setEthernetSwitch(enabled: Boolean): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(131),
                1,
                byteArrayOf(if (enabled) 0x01 else 0x00)
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set Ethernet switch", e, UXPErrorCode.SetEthernetSwitchFail.value))
        }
    }
    
    // ======================== Encoding Settings ========================
    
    /**
     * Set character set
     * @param characterSet Character set identifier
     */
    suspend fun setCharacterSet(characterSet: Int): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(302),
                1,
                byteArrayOf(characterSet.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set character set", e, UXPErrorCode.SetCharacterSetFail.value))
        }
    }
    
    /**
     * Set code page
     * @param codePage Code page number
     */
    suspend fun setCodePage(codePage: Int): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(322),
                1,
                byteArrayOf(codePage.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set code page", e, UXPErrorCode.SetCodePageFail.value))
        }
    }
    
    /**
     * Set Arabic text transform mode
     * @param mode Transform mode (0-3)
     */
    suspend fun setArabicTextTransform(mode: Int): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(304),
                1,
                byteArrayOf(mode.coerceIn(0, 3).toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set Arabic text transform", e, UXPErrorCode.SetArabicTransformFail.value))
        }
    }
}
