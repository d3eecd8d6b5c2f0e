package com.printer.sdk

import android.graphics.Bitmap

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.protocol.zpl.ZPLCommandGenerator
import com.printer.sdk.util.ImageProcessor

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ZPL Printer
 * Builds commands with ZPLCommandGenerator and sends them through a PrinterSession.
 */
class ZplPrinter(connection: PrinterConnection) {
    /**
     * All commands and reads share this one session over the given connection.
     */
    private val session = PrinterSession(connection)
    /**
     * The encoding is only read by printText. It starts as GBK until setLanguageEncode replaces
     * it.
     */
    private var languageEncode: String = "GBK"

    /**
     * Get the underlying connection
     */
    fun getConnection(): PrinterConnection = session.connection

    /** ZPL command generator */
    val generator = ZPLCommandGenerator()

    // ========== Basic Operations ==========

    /**
     * Self test
     */
    suspend fun selfTest(): Result<Unit> {
        val cmd = generator.selfTest()
        return session.write(cmd)
    }

    /**
     * Get status
     */
    suspend fun getStatus(): Result<PrinterStatus> {
        val cmd = generator.getStatus()
        // The reply is parsed inside the read callback and waited for for up to 2000 ms.
        return session.writeThenRead(cmd, 2000L) { data ->
            generator.parseStatus(data)
        }
    }

    /**
     * Get firmware version
     */
    suspend fun getFirmwareVersion(): Result<String> {
        val cmd = generator.getFirmwareVersion()
        // The reply is decoded as UTF-8 and trimmed, so leading and trailing whitespace or line
        // breaks are not part of the version string.
        return session.writeThenRead(cmd, 2000L) { data ->
            String(data, Charsets.UTF_8).trim()
        }
    }

    /**
     * Get serial number
     */
    suspend fun getSerialNumber(): Result<String> {
        val cmd = generator.getSerialNumber()
        // Decoded and trimmed in the same way as the firmware version, also with a 2000 ms wait.
        return session.writeThenRead(cmd, 2000L) { data ->
            String(data, Charsets.UTF_8).trim()
        }
    }

    // ========== Print Control ==========

    /**
     * Start print job
     */
    suspend fun start(): Result<Unit> {
        // start() and print() bracket a job. The drawing and field commands in between are written
        // one at a time through the same session.
        val cmd = generator.start()
        return session.write(cmd)
    }

    /**
     * End and print
     */
    suspend fun print(): Result<Unit> {
        // This sends the generator's end command, which closes the job opened by start().
        val cmd = generator.end()
        return session.write(cmd)
    }

    /**
     * Print quantity
     *
     * @param quantity Total quantity to print
     * @param pauseCount Pause count
     * @param replicateCount Replicate count
     * @param overridePause Override pause (Y/N)
     */
    suspend fun printQuantity(
        quantity: Int,
        pauseCount: Int = 0,
        replicateCount: Int = 0,
        overridePause: Char = 'N'
    ): Result<Unit> {
        // With the default arguments, only the quantity is meaningful: pause and replicate counts
        // are 0 and the pause override is N.
        val cmd = generator.printQuantity(quantity, pauseCount, replicateCount, overridePause)
        return session.write(cmd)
    }

    /**
     * Print PRN template
     */
    suspend fun printPRNTemplate(prnContent: String): Result<Unit> {
        val cmd = generator.printPRNTemplate(prnContent)
        return session.write(cmd)
    }

    /**
     * Set task ID
     *
     * @param id Task ID
     */
    suspend fun setTaskId(id: Int): Result<Unit> {
        val cmd = generator.setTaskId(id)
        return session.write(cmd)
    }

    /**
     * Set language encode
     */
    suspend fun setLanguageEncode(languageEncode: String): Result<Unit> {
        // Nothing is sent to the printer and the value is not checked. It only changes how later
        // printText calls encode their text, so it must be set before those calls.
        this.languageEncode = languageEncode
        return Result.Success(Unit)
    }

    /**
     * Cut paper
     *
     * @param partial Partial cut (true) or full cut (false)
     */
    suspend fun cutPaper(partial: Boolean = false): Result<Unit> {
        // With the default false, this requests a full cut.
        val cmd = generator.cutPaper(partial)
        return session.write(cmd)
    }

    /**
     * Clean missed hits
     */
    suspend fun cleanMissedHitsTask(): Result<Unit> {
        val cmd = generator.cleanMissedHitsTask()
        return session.write(cmd)
    }

    // ========== Settings Commands ==========

    /**
     * Set print darkness
     *
     * @param darkness Darkness value
     */
    suspend fun setPrintDarkness(darkness: Int): Result<Unit> {
        val cmd = generator.setPrintDarkness(darkness)
        return session.write(cmd)
    }

    /**
     * Set print speed
     *
     * @param speed Print speed
     */
    suspend fun setPrintSpeed(speed: Int): Result<Unit> {
        val cmd = generator.setPrintSpeed(speed)
        return session.write(cmd)
    }

    /**
     * Set print width
     *
     * @param width Print width (points/dots)
     */
    suspend fun setPrintWidth(width: Int): Result<Unit> {
        val cmd = generator.setPrintWidth(width)
        return session.write(cmd)
    }

    /**
     * Set label home position
     *
     * @param x X coordinate (points/dots)
     * @param y Y coordinate (points/dots)
     */
    suspend fun setLabelHome(x: Int, y: Int): Result<Unit> {
        val cmd = generator.setLabelHome(x, y)
        return session.write(cmd)
    }

    /**
     * Set label length
     *
     * @param length Label length (points/dots)
     */
    suspend fun setLabelLength(length: Int): Result<Unit> {
        val cmd = generator.setLabelLength(length)
        return session.write(cmd)
    }

    /**
     * Set label shift
     *
     * @param shift Label shift (points/dots)
     */
    suspend fun setLabelShift(shift: Int): Result<Unit> {
        val cmd = generator.setLabelShift(shift)
        return session.write(cmd)
    }

    /**
     * Set printer model
     *
     * @param model Model string
     */
    suspend fun setPrinterModel(model: String): Result<Unit> {
        val cmd = generator.setPrinterModel(model)
        return session.write(cmd)
    }

    // ========== Drawing Commands ==========

    /**
     * Draw box
     *
     * @param width Width
     * @param height Height
     * @param thickness Border thickness
     * @param color Color (B=black, W=white)
     * @param rounding Corner rounding
     */
    suspend fun drawBox(
        width: Int,
        height: Int,
        thickness: Int,
        color: Char = 'B',
        rounding: Int = 0
    ): Result<Unit> {
        val cmd = generator.drawBox(width, height, thickness, color, rounding)
        return session.write(cmd)
    }

    /**
     * Draw circle
     *
     * @param diameter Circle diameter
     * @param thickness Border thickness
     * @param color Color (B=black, W=white)
     */
    suspend fun drawCircle(
        diameter: Int,
        thickness: Int,
        color: Char = 'B'
    ): Result<Unit> {
        val cmd = generator.drawCircle(diameter, thickness, color)
        return session.write(cmd)
    }

    /**
     * Draw diagonal line
     *
     * @param width Width
     * @param height Height
     * @param thickness Line thickness
     * @param color Color (B=black, W=white)
     * @param orientation Direction (R=right, L=left)
     */
    suspend fun drawDiagonalLine(
        width: Int,
        height: Int,
        thickness: Int,
        color: Char = 'B',
        orientation: Char = 'R'
    ): Result<Unit> {
        val cmd = generator.drawDiagonalLine(width, height, thickness, color, orientation)
        return session.write(cmd)
    }

    /**
     * Print text
     *
     * @param x X coordinate (pixels/dots)
     * @param y Y coordinate (pixels/dots)
     * @param type Font type
     * @param orientation Text orientation
     * @param textWidth Text width
     * @param textHeight Text height
     * @param data Text content
     */
    suspend fun printText(
        x: Int,
        y: Int,
        type: Int,
        orientation: Char,
        textWidth: Int,
        textHeight: Int,
        data: String
    ): Result<Unit> {
        // The current languageEncode is passed so the generator can encode the text bytes.
        // Changing the encoding later does not affect commands already written.
        val cmd = generator.printText(x, y, type, orientation, textWidth, textHeight, data, languageEncode)
        return session.write(cmd)
    }

    /**
     * Print QR code
     *
     * @param x X coordinate (pixels/dots)
     * @param y Y coordinate (pixels/dots)
     * @param orientation Orientation
     * @param magnification Magnification
     * @param size QR code size
     * @param data QR code data
     */
    suspend fun printQRcode(
        x: Int,
        y: Int,
        orientation: Char,
        magnification: Int,
        size: Int,
        data: String
    ): Result<Unit> {
        val cmd = generator.printQRcode(x, y, orientation, magnification, size, data)
        return session.write(cmd)
    }

    /**
     * Print barcode
     *
     * @param x X coordinate (pixels/dots)
     * @param y Y coordinate (pixels/dots)
     * @param type Barcode type
     * @param ratio Wide/thin bar ratio
     * @param orientation Orientation
     * @param height Barcode height (pixels/dots)
     * @param printInterpretationLine Print text below barcode
     * @param data Barcode data
     */
    suspend fun printBarcode(
        x: Int,
        y: Int,
        type: Int,
        ratio: Int,
        orientation: Char,
        height: Int,
        printInterpretationLine: Boolean,
        data: String
    ): Result<Unit> {
        val cmd = generator.printBarcode(x, y, type, ratio, orientation, height, printInterpretationLine, data)
        return session.write(cmd)
    }

    /**
     * Print image
     * The bitmap is resized and converted to monochrome on the default dispatcher.
     */
    suspend fun printImage(
        bitmap: Bitmap,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        return try {
            // Resizing and monochrome conversion run on Dispatchers.Default, so a large bitmap
            // does not block the caller's dispatcher. Only the finished command is written from
            // the caller's context.
            val (processedBitmap, monochromeData) = withContext(Dispatchers.Default) {
                // Resize bitmap if a maximum width is set
                val processedBitmap = if (options.maxWidth != null) {
                    ImageProcessor.resizeBitmap(bitmap, options.maxWidth)
                } else {
                    bitmap
                }

                // Convert to monochrome image data
                val monochromeData = ImageProcessor.bitmapToMonochrome(
                    processedBitmap,
                    options.threshold,
                    options.ditheringAlgorithm,
                    false
                )

                // The processed bitmap is returned with its data so the width and height given to
                // setImage always describe the bitmap that monochromeData was built from, not the
                // caller's original.
                Pair(processedBitmap, monochromeData)
            }

            // Call generator to generate print command
            val cmd = generator.setImage(
                monochromeData,
                x,
                y,
                processedBitmap.width,
                processedBitmap.height,
                options
            )

            session.write(cmd)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // IllegalStateException is caught before the general Exception handler so it is
            // reported as an image-processing failure. Reversing the order would send it to the
            // communication branch.
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            // Any other exception in the try block ends up here, including one thrown by
            // session.write. It is reported with the build-image-command code either way.
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }

    /**
     * Print image from already converted image data
     */
    suspend fun printImage(
        imageData: ByteArray,
        width: Int,
        height: Int,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        return try {
            // No conversion happens here. imageData must already be in the form setImage expects,
            // and width and height must match it.
            val cmd = generator.setImage(imageData, x, y, width, height, options)
            session.write(cmd)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }

    /**
     * Field data
     *
     * @param data Text content
     */
    suspend fun fieldData(data: String): Result<Unit> {
        val cmd = generator.fieldData(data)
        return session.write(cmd)
    }

    /**
     * Add comment
     *
     * @param text Comment content
     */
    suspend fun comment(text: String): Result<Unit> {
        val cmd = generator.comment(text)
        return session.write(cmd)
    }

    // ========== Field Layout Control ==========

    /**
     * Set field origin
     *
     * @param x X coordinate (pixels/dots)
     * @param y Y coordinate (pixels/dots)
     */
    suspend fun setFieldOrigin(x: Int, y: Int): Result<Unit> {
        val cmd = generator.setFieldOrigin(x, y)
        return session.write(cmd)
    }

    /**
     * Set field orientation
     *
     * @param rotation Text direction
     * @param justification Text justification
     */
    suspend fun setFieldOrientation(
        rotation: Char = 'N',
        justification: Char = 'L'
    ): Result<Unit> {
        // With the defaults N and L, the field orientation is N with L justification.
        val cmd = generator.setFieldOrientation(rotation, justification)
        return session.write(cmd)
    }

    /**
     * Field separator
     */
    suspend fun fieldSeparator(): Result<Unit> {
        val cmd = generator.fieldSeparator()
        return session.write(cmd)
    }

    // ========== RFID Operations ==========

    /**
     * Write RFID
     *
     * @param address Data start position
     * @param memory Memory space
     * @param data Data to write
     */
    @Throws(IOException::class)
    suspend fun writeRFID(address: Int, memory: Int, data: ByteArray): Result<Unit> {
        val cmd = generator.writeRFID(address, memory, data)
        return session.write(cmd)
    }

    /**
     * Read RFID
     *
     * @param address Data start position
     * @param length Size of data to read
     * @param memory Memory space
     * @return Raw response bytes
     */
    suspend fun readRFID(address: Int, length: Int, memory: Int): Result<ByteArray> {
        val cmd = generator.readRFID(address, length, memory)
        // The reply bytes are passed through unchanged, so the caller interprets the RFID response
        // format.
        return session.writeThenRead(cmd, 2000L) { data ->
            data
        }
    }
}
