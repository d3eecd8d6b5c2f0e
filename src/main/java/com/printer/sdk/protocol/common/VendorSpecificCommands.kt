package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.Result

/**
 * Vendor-specific printer maintenance and settings commands:
 * - enableReprint/disableReprint
 * - calibrateSensor
 * - getPaperType/parsePaperType
 * - resetPrinter
 * - setPrintDensity
 */
class VendorSpecificCommands(
    private val connection: PrinterConnection
) {

    /**
     * Calibrate the paper sensor.
     *
     * @return Result indicating success or failure
     */
    suspend fun calibrateSensor(): Result<Unit> {
        val command = byteArrayOf(  )
        return connection.write(command)
    }

    suspend fun disableReprint(): Result<Unit> {
        val command = byteArrayOf( )
        return connection.write(command)
    }

    suspend fun enableReprint(): Result<Unit> {
        val command = byteArrayOf( )
        return connection.write(command)
    }

    /**
     * Get paper type sensor information.
     * Returns the paper sensor type code.
     *
     * @return Result with paper type code as ByteArray
     */
    suspend fun getPaperType(): Result<ByteArray> {
        val command = byteArrayOf()
        val writeResult = connection.write(command)

        return when (writeResult) {
            is Result.Success -> connection.read( 2000)
            is Result.Failure -> writeResult
        }
    }

    /**
     * Parse paper type code to readable string.
     *
     * Paper type codes:
     * - 0: Continuous
     * - 2: Label
     * - 7: Black mark - front 2 inch
     * - 8: Black mark - front 3 inch
     * - 13: Black mark - back 2 inch
     * - 14: Black mark - back 3 inch
     *
     * @param data Paper type code in the first byte
     * @return Human-readable paper type string
     */
    fun parsePaperType(data: ByteArray): String {
        if (data.isEmpty()) {
            return "Unknown"
        }

        val typeCode = data[0].toInt() and 0xFF

        return when (typeCode) {
            0 -> "Continuous"
            2 -> "Label"
            7 -> "Black Mark Front 2\""
            8 -> "Black Mark Front 3\""
            13 -> "Black Mark Back 2\""
            14 -> "Black Mark Back 3\""
            else -> "Unknown"
        }
    }

    /**
     * Reset the printer.
     *
     * @return Result indicating success or failure
     */
    suspend fun resetPrinter(): Result<Unit> {
        val command = byteArrayOf()
        return connection.write(command)
    }

    /**
     * Set print density (darkness level).
     *
     * @param density Density value
     * @return Result indicating success or failure
     */
    suspend fun setPrintDensity(density: Int): Result<Unit> {
        val command = byteArrayOf()
        return connection.write(command)
    }
}
