package com.printer.sdk

import android.graphics.Bitmap
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CpclTextOptions
import com.printer.sdk.model.CpclTextRotation
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrintTaskResult
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStateType
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.Result
import com.printer.sdk.model.TextAlign
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.protocol.cpcl.CPCLCommandGenerator
import com.printer.sdk.util.ImageProcessor
import java.nio.charset.Charset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * High-level wrapper for CPCL printer commands.
 *
 * The printing methods are suspend functions that return a [Result].
 */
class CpclPrinter(connection: PrinterConnection) {

    /**
     * All commands go through this session; connection below exposes the session's connection
     * rather than the constructor argument.
     */
    private val session = PrinterSession(connection)

    /**
     * The generator is public, so callers can build raw command bytes without sending them.
     */
    val generator = CPCLCommandGenerator()

    val connection: PrinterConnection
        get() = session.connection


    /**
     * Initialize form (clear buffer).
     */
    suspend fun form(): Result<Unit> = session.write(generator.form())

    /**
     * Save form with specified name.
     */
    suspend fun saveForm(formName: String): Result<Unit> =
        session.write(generator.saveForm(formName))

    /**
     * Load form with specified name.
     */
    suspend fun loadForm(formName: String): Result<Unit> =
        session.write(generator.loadForm(formName))

    /**
     * Delete form with specified name.
     */
    suspend fun deleteForm(formName: String): Result<Unit> =
        session.write(generator.deleteForm(formName))

    /**
     * Print form (execute printing).
     */
    suspend fun print(): Result<Unit> = session.write(generator.print())

    /**
     * Cut paper.
     *
     * @param partial If false, performs full cut; if true, performs partial cut
     */
    suspend fun cutPaper(partial: Boolean = false): Result<Unit> =
        session.write(generator.cutPaper(partial))

    /**
     * Feed paper backward (retract).
     *
     * @param distance Distance to retract (printer units)
     */
    suspend fun backFeed(distance: Int): Result<Unit> =
        session.write(generator.backFeed(distance))

    /**
     * Printer beep sound.
     *
     * @param duration Beep duration
     */
    suspend fun beep(duration: Int): Result<Unit> =
        session.write(generator.beep(duration))

    /**
     * Get printer status.
     *
     * Sends status query command and waits for response (2000ms timeout).
     *
     * @return Result containing PrinterStatus or PrinterError
     */
    suspend fun getStatus(): Result<PrinterStatus> {
        // The status query waits up to 2000 ms. The reply bytes are parsed by the same generator
        // that built the query.
        return session.writeThenRead(
            command = generator.getStatus(),
            timeout = 2000L,
            parser = { generator.parseStatus(it) }
        )
    }

    /**
     * Self-test.
     */
    suspend fun selfTest(): Result<Unit> = session.write(generator.selfTest())

    /**
     * Set contrast level.
     *
     * @param contrast Contrast level
     */
    suspend fun setContrast(contrast: Int): Result<Unit> =
        session.write(generator.setContrast(contrast))

    /**
     * Set layer.
     *
     * @param layer Layer number
     */
    suspend fun setLayer(layer: Int): Result<Unit> = session.write(generator.setLayer(layer))

    /**
     * Set page width.
     *
     * @param width Page width in dots
     */
    suspend fun setPageWidth(width: Int): Result<Unit> =
        session.write(generator.setPageWidth(width))

    /**
     * Set print speed level.
     *
     * @param speed Speed level (implementation-defined)
     */
    suspend fun setSpeed(speed: Int): Result<Unit> = session.write(generator.setSpeed(speed))

    /**
     * Set task ID.
     *
     * @param taskId CPCL task ID
     */
    suspend fun setTaskId(taskId: Int): Result<Unit> =
        session.write(generator.setTaskId(taskId))

    /**
     * Enable or disable end status auto-reply.
     *
     * @param enable true to enable end status auto-reply, false to disable
     */
    suspend fun openEndStatus(enable: Boolean): Result<Unit> =
        session.write(generator.openEndStatus(enable))

    /**
     * Set bold print level.
     *
     * @param level Bold level (0=normal, 3=bold)
     */
    suspend fun setBold(level: Int): Result<Unit> = session.write(generator.setBold(level))

    /**
     * Set magnification.
     *
     * @param width Horizontal magnification
     * @param height Vertical magnification
     */
    suspend fun setMagnification(width: Int, height: Int): Result<Unit> =
        session.write(generator.setMagnification(width, height))

    /**
     * Set underline.
     *
     * @param enabled true to enable underline, false to disable
     */
    suspend fun setUnderline(enabled: Boolean): Result<Unit> =
        session.write(generator.setUnderline(enabled))

    /**
     * Print reverse (flip print content upside down).
     */
    suspend fun printReverse(): Result<Unit> =
        session.write(generator.printReverse())

    /**
     * Set alignment.
     *
     * @param align Alignment option
     */
    suspend fun setAlign(align: TextAlign): Result<Unit> =
        session.write(generator.setAlign(align))

    /**
     * Set print area.
     *
     * @param offset Offset
     * @param horizontal Horizontal resolution
     * @param vertical Vertical resolution
     * @param height Label height
     * @param quantity Number of copies
     */
    suspend fun setPrintArea(
        offset: Int,
        horizontal: Int,
        vertical: Int,
        height: Int,
        quantity: Int = 1
    ): Result<Unit> =
        session.write(generator.setPrintArea(offset, horizontal, vertical, height, quantity))

    /**
     * Set country code (DBCS country setting).
     *
     * @param country Country code
     */
    suspend fun setCountry(country: String): Result<Unit> {
        return session.write(generator.setCountry(country))
    }

    /**
     * Set encoding system for text printing.
     * This sets the character encoding used by the text commands.
     * Default is "GBK".
     *
     * @param encoding Encoding name (e.g., "GBK", "windows-874")
     */
    fun setEncoding(encoding: String) {
        // This writes the companion field, so it changes the default encoding for every
        // CpclPrinter in the process, not just this one. Default arguments read it at call time,
        // so later calls on any instance pick up the new value.
        Companion.encoding = encoding
    }

    /**
     * Print text centered within an area.
     *
     * @param text Text content to print
     * @param x Starting X coordinate
     * @param y Starting Y coordinate
     * @param width Area width (used for centering)
     * @param size Font size
     * @param isDouble Whether the text is double width
     * @param rotation Text rotation (default NORMAL)
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun autCenter(
        text: String,
        x: Int,
        y: Int,
        width: Int,
        size: Int,
        isDouble: Boolean,
        rotation: CpclTextRotation = CpclTextRotation.NORMAL,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.run { conn ->
            val fontSize = cpclTextSize(size, encoding)
            // Width is estimated from the encoded byte count, not the character count, so
            // multibyte characters count as wider. Charset.forName throws for an unknown encoding
            // name.
            val textLength = text.toByteArray(Charset.forName(encoding)).size
            val fullWidth = textLength * fontSize
            // Each byte is counted as half the font size unless isDouble is set. Example: "AB" in
            // GBK is 2 bytes; size 8 maps to 24, so fullWidth is 48 and textWidth is 24. In a
            // 200-dot area the offset is (200-24)/2 = 88.
            val textWidth = if (!isDouble) fullWidth / 2 else fullWidth
            // If the text is wider than width, the offset goes negative and the text starts before
            // x (or before y when rotated).
            val offset = (width - textWidth) / 2
            // Center along X for normal text, along Y for rotated text
            val start = offset + if (rotation == CpclTextRotation.NORMAL) x else y
            val textX = if (rotation == CpclTextRotation.NORMAL) start else x
            val textY = if (rotation == CpclTextRotation.NORMAL) y else start
            conn.write(generator.setTextRaw(rotation.command, size.toString(), "0", textX, textY, text, encoding))
        }
    }

    /**
     * Print line text.
     *
     * @param x Starting X coordinate
     * @param y Starting Y coordinate
     * @param width Print area width
     * @param size Font size
     * @param isBold Whether to use bold
     * @param isDouble Whether to use double size
     * @param text Text content to print
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun autLine(
        x: Int,
        y: Int,
        width: Int,
        size: Int,
        isBold: Boolean,
        isDouble: Boolean,
        text: String,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.run { conn ->
            val sz = cpclTextSize(size, encoding)
            val actualWidth = if (isDouble) sz * text.toByteArray(Charset.forName(encoding)).size else (sz * text.toByteArray(
                Charset.forName(encoding)
            ).size) / 2
            val startX = x + (width - actualWidth) / 2

            // Styles are sent before the text and reset after it. If any write fails, the method
            // returns at once and skips the later resets, so bold or 2x magnification can stay set
            // on the printer.
            if (isBold) {
                val boldResult = conn.write(generator.setBold(3))
                if (boldResult is Result.Failure) {
                    return@run boldResult
                }
            }

            if (isDouble) {
                val magResult = conn.write(generator.setMagnification(2, 2))
                if (magResult is Result.Failure) {
                    return@run magResult
                }
            }

            // The text is never rotated here, unlike in autCenter.
            val textResult = conn.write(generator.setTextRaw(CpclTextRotation.NORMAL.command, size.toString(), "0", startX, y, text, encoding))
            if (textResult is Result.Failure) {
                return@run textResult
            }

            if (isDouble) {
                val resetResult = conn.write(generator.setMagnification(1, 1))
                if (resetResult is Result.Failure) {
                    return@run resetResult
                }
            }

            if (isBold) {
                val resetBoldResult = conn.write(generator.setBold(0))
                if (resetBoldResult is Result.Failure) {
                    return@run resetBoldResult
                }
            }

            Result.Success(Unit)
        }
    }

    /**
     * Print centered line text with bold and double size styling.
     *
     * @param x Starting X coordinate
     * @param y Starting Y coordinate
     * @param width Print area width
     * @param size Font size
     * @param isBold Whether to use bold
     * @param isDouble Whether to use double size
     * @param text Text content to print
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun autLinePlus(
        x: Int,
        y: Int,
        width: Int,
        size: Int,
        isBold: Boolean,
        isDouble: Boolean,
        text: String,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.run { conn ->
            val boldFlag = if (isBold) 1 else 0
            // 4 or 8 is 12, which asks printStyledTextInternal for both double width and double
            // height.
            val doubleFlags = if (isDouble) 4 or 8 else 0
            conn.printStyledTextInternal(
                text,
                x,
                y,
                size.toString(),
                cpclTextSize(size, encoding),
                boldFlag or doubleFlags,
                width,
                CpclTextRotation.NORMAL,
                encoding
            )
        }
    }

    /**
     * Print text with rotation and style flags.
     *
     * @param text Text content to print
     * @param x Starting X coordinate
     * @param y Starting Y coordinate
     * @param font Font ID
     * @param flags Style flags: BOLD=1, UNDERLINE=2, DOUBLEWIDTH=4, DOUBLEHEIGHT=8 (can be combined with bitwise OR. E.g. BOLD or UNDERLINE = 3)
     * @param rotation Text rotation (default NORMAL)
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun printCodepageTextCPCL(
        text: String,
        x: Int,
        y: Int,
        font: Int,
        flags: Int,
        rotation: CpclTextRotation = CpclTextRotation.NORMAL,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.run { conn ->
            conn.printStyledTextInternal(
                text,
                x,
                y,
                font.toString(),
                cpclTextSize(font, encoding),
                flags,
                null,
                rotation,
                encoding
            )
        }
    }

    /**
     * Text print method (supports style flags and automatic centering).
     *
     * @param text Text content to print
     * @param x Starting X coordinate
     * @param y Starting Y coordinate
     * @param font Font ID
     * @param flags Style flags: BOLD=1, UNDERLINE=2, DOUBLEWIDTH=4, DOUBLEHEIGHT=8 (can be combined with bitwise OR)
     * @param isCenter Whether to center
     * @param width Area width (used for centering)
     * @param rotation Text rotation direction (default NORMAL)
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun printTextCPCL(
        text: String,
        x: Int,
        y: Int,
        font: Int,
        flags: Int,
        isCenter: Boolean,
        width: Int,
        rotation: CpclTextRotation = CpclTextRotation.NORMAL,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.run { conn ->
            conn.printStyledTextInternal(
                text,
                x,
                y,
                font.toString(),
                cpclTextSize(font, encoding),
                flags,
                if (isCenter && width > 0) width else null,
                rotation,
                encoding
            )
        }
    }

    /** Form of [printStyledTextInternal] for the extension functions beside this class. */
    internal suspend fun printStyledTextInternal(
        connection: PrinterConnection,
        text: String,
        x: Int,
        y: Int,
        commandFont: String,
        metricFont: Int,
        flags: Int,
        centerWidth: Int?,
        rotation: CpclTextRotation,
        encoding: String
    ): Result<Unit> =
        connection.printStyledTextInternal(text, x, y, commandFont, metricFont, flags, centerWidth, rotation, encoding)

    /**
     * Writes styled text to the connection: bold, magnification, optional centering
     * within [centerWidth], an inverse line for underline, then resets the styles.
     *
     * @param commandFont Font passed to the text command
     * @param metricFont Font size in dots used for the underline length and thickness
     * @param centerWidth Area width for centering, or null for no centering
     */
    private suspend fun PrinterConnection.printStyledTextInternal(
        text: String,
        x: Int,
        y: Int,
        commandFont: String,
        metricFont: Int,
        flags: Int,
        centerWidth: Int?,
        rotation: CpclTextRotation,
        encoding: String
    ): Result<Unit> {
        // Combined style flags
        val isBold = (flags and 1) == 1
        val isUnderline = (flags and 2) == 2
        val isDoubleWidth = (flags and 4) == 4
        val isDoubleHeight = (flags and 8) == 8

        // Apply bold
        if (isBold) {
            // Bold level 3 is used to switch bold on, and 0 later switches it off.
            val boldResult = write(generator.setBold(3))
            if (boldResult is Result.Failure) {
                return boldResult
            }
        }

        // Apply magnification
        if (isDoubleWidth || isDoubleHeight) {
            val scaleX = if (isDoubleWidth) 2 else 1
            val scaleY = if (isDoubleHeight) 2 else 1
            val magResult = write(generator.setMagnification(scaleX, scaleY))
            if (magResult is Result.Failure) {
                return magResult
            }
        }

        val textResult = if (centerWidth != null) {
            // The centering metric comes from the numeric font string. A non-numeric font falls
            // back to size 8, which is 24 dots.
            val fontSize = cpclTextSize(commandFont.toIntOrNull() ?: 8, encoding)
            val textLength = text.toByteArray(Charset.forName(encoding)).size
            val fullWidth = textLength * fontSize
            // Only double width doubles the estimated text width; double height does not affect
            // centering.
            val textWidth = if (isDoubleWidth) fullWidth else fullWidth / 2
            val offset = (centerWidth - textWidth) / 2
            // Center along X for normal text, along Y for rotated text
            val start = offset + if (rotation == CpclTextRotation.NORMAL) x else y
            val textX = if (rotation == CpclTextRotation.NORMAL) start else x
            val textY = if (rotation == CpclTextRotation.NORMAL) y else start
            write(generator.setTextRaw(rotation.command, commandFont, "0", textX, textY, text, encoding))
        } else {
            write(generator.setTextRaw(rotation.command, commandFont, "0", x, y, text, encoding))
        }
        if (textResult is Result.Failure) {
            return textResult
        }

        // Reset magnification after printing
        if (isDoubleWidth || isDoubleHeight) {
            val resetResult = write(generator.setMagnification(1, 1))
            if (resetResult is Result.Failure) {
                return resetResult
            }
        }

        // Handle underline
        if (isUnderline) {
            // The underline starts at the original x/y, not the centered start. When centerWidth
            // is set, it spans the whole area instead of just the text.
            val textLength = text.toByteArray(Charset.forName(encoding)).size
            val fullWidth = textLength * metricFont
            val lineResult = if (rotation != CpclTextRotation.NORMAL) {
                val lineEnd = (if (isDoubleWidth) fullWidth else fullWidth / 2) + y
                // The underline thickness equals the font size in dots (doubled for double
                // height), so the inverse line covers a band as tall as the text.
                val thickness = if (isDoubleHeight) metricFont * 2 else metricFont
                // For rotated text the line is drawn vertically, placed one thickness to the left
                // of x, and runs from y downward.
                val lineX = x - thickness
                val endY = if (centerWidth != null) y + centerWidth else lineEnd
                write(generator.drawInverseLine(lineX, y, lineX, endY, thickness))
            } else {
                // Example: 3 bytes at metric 24 give fullWidth 72. Without double width the line
                // runs from x to x+36, with thickness 24.
                val lineEnd = (if (isDoubleWidth) fullWidth else fullWidth / 2) + x
                val thickness = if (isDoubleHeight) metricFont * 2 else metricFont
                val endX = if (centerWidth != null) x + centerWidth else lineEnd
                write(generator.drawInverseLine(x, y, endX, y, thickness))
            }
            if (lineResult is Result.Failure) {
                return lineResult
            }
        }

        // Reset bold
        if (isBold) {
            val resetBoldResult = write(generator.setBold(0))
            if (resetBoldResult is Result.Failure) {
                return resetBoldResult
            }
        }

        return Result.Success(Unit)
    }

    /**
     * Draw line (horizontal or vertical).
     *
     * @param x0 Starting X coordinate
     * @param y0 Starting Y coordinate
     * @param x1 Ending X coordinate
     * @param y1 Ending Y coordinate
     * @param thickness Line width
     */
    suspend fun drawLine(
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        thickness: Int
    ): Result<Unit> {
        return session.write(generator.drawLine(x0, y0, x1, y1, thickness))
    }

    /**
     * Draw inverse line (white line, effect depends on printer firmware).
     *
     * @param x0 Starting X coordinate
     * @param y0 Starting Y coordinate
     * @param x1 Ending X coordinate
     * @param y1 Ending Y coordinate
     * @param thickness Line width
     */
    suspend fun drawInverseLine(
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        thickness: Int
    ): Result<Unit> {
        return session.write(generator.drawInverseLine(x0, y0, x1, y1, thickness))
    }

    /**
     * Draw rectangle.
     *
     * @param x0 Top-left X coordinate
     * @param y0 Top-left Y coordinate
     * @param x1 Bottom-right X coordinate
     * @param y1 Bottom-right Y coordinate
     * @param thickness Border thickness
     */
    suspend fun drawBox(
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        thickness: Int
    ): Result<Unit> {
        return session.write(generator.drawBox(x0, y0, x1, y1, thickness))
    }

    /**
     * Print text (with font, font size, orientation).
     *
     * @param text Text content to print
     * @param x X coordinate
     * @param y Y coordinate
     * @param options Text options
     */
    suspend fun printText(
        text: String,
        x: Int = 0,
        y: Int = 0,
        options: CpclTextOptions = CpclTextOptions()
    ): Result<Unit> {
        return session.write(generator.setText(text, x, y, options, Companion.encoding))
    }

    /**
     * Print text within specified area.
     *
     * @param text Text content to print
     * @param x X coordinate
     * @param y Y coordinate
     * @param width Area width in dots
     * @param font Font name (default "0")
     * @param size Font size (default 8)
     * @param lineSpace Line spacing: number of dots between lines (default 0)
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun printTextBlock(
        text: String,
        x: Int,
        y: Int,
        width: Int,
        font: String = "0",
        size: Int = 8,
        lineSpace: Int = 0,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.write(generator.printTextBlock(text, x, y, font, size, lineSpace, width, encoding))
    }

    /**
     * Print text with a named font and scaling.
     *
     * @param text Text content to print
     * @param fontName Font name
     * @param xScale Horizontal scale
     * @param yScale Vertical scale
     * @param x X coordinate
     * @param y Y coordinate
     * @param encoding Encoding name (default: the current encoding)
     */
    suspend fun printTextWithFont(
        text: String,
        fontName: String,
        xScale: Int,
        yScale: Int,
        x: Int,
        y: Int,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.write(generator.printTextWithFont(text, fontName, xScale, yScale, x, y, encoding))
    }

    /**
     * Writes [command] and reads, up to [timeout] in all, until a reply holding [key] has come;
     * returns the reply's text from [key] on. Whatever the printer sends after that read stays for
     * the caller. [type] names the state asked for; both kinds of reply begin with the key.
     */
    private suspend fun PrinterConnection.writeThenReadWithPrinterState(
        type: PrinterStateType,
        key: String,
        command: ByteArray,
        timeout: Long
    ): Result<String> {
        val written = write(command)
        if (written is Result.Failure) return written
        val deadline = System.currentTimeMillis() + timeout
        val reply = StringBuilder()
        while (System.currentTimeMillis() < deadline) {
            when (val read = read(maxOf(deadline - System.currentTimeMillis(), 1L))) {
                is Result.Failure -> return read
                is Result.Success -> reply.append(String(read.data, Charsets.ISO_8859_1))
            }
            val start = reply.indexOf(key)
            if (start >= 0) return Result.Success(reply.substring(start).trim())
        }
        return Result.Failure(PrinterError.TimeoutError("No $type reply for $key: $reply"))
    }

    /**
     * Shared across all instances. setEncoding changes it, and default parameters read it at call
     * time.
     */
    companion object {
        /**
         * Default encoding system for text printing.
         * Default is "GBK".
         */
        private var encoding: String = "GBK"
    }

    /**
     * Convert font size to CPCL text size.
     *
     * @param fontSize Font size (0-4 basic sizes, 8/16/24/48/55 for specific sizes)
     * @return Calculated text size for CPCL commands
     */
    internal fun cpclTextSize(fontSize: Int, encoding: String = "GBK"): Int {
        return when (fontSize) {
            // Sizes 0 and 1 have wider metrics only when the encoding string is exactly
            // "windows-874". Any other name, including other spellings of the same charset, uses
            // the GBK widths. Unlisted sizes fall back to 24.
            0 -> if (encoding == "windows-874") 48 else 24
            1 -> if (encoding == "windows-874") 24 else 17
            2 -> 8
            3 -> 20
            4 -> 32
            8 -> 24
            16 -> 16
            24 -> 24
            48 -> 48
            55 -> 16
            else -> 24
        }
    }


    /**
     * Print text with a background.
     *
     * @param text Text to print
     * @param x X coordinate (dots)
     * @param y Y coordinate (dots)
     * @param size Font size
     * @param background Background setting
     * @param encoding Encoding name (default: the current encoding)
     * @return Result indicating success or failure
     */
    suspend fun printBackgroundText(
        text: String,
        x: Int,
        y: Int,
        size: Int,
        background: Int,
        encoding: String = Companion.encoding
    ): Result<Unit> {
        return session.write(generator.printBackgroundText(text, x, y, size, background, encoding))
    }

    /**
     * Print a barcode.
     */
    suspend fun printBarcode(
        data: String,
        type: BarcodeType,
        x: Int = 0,
        y: Int = 0,
        options: BarcodeOptions = BarcodeOptions()
    ): Result<Unit> {
        return session.write(generator.setBarcode(data, type, x, y, options))
    }

    /**
     * Print a QR code.
     *
     * @param data QR code data string to encode
     * @param x X coordinate (dots)
     * @param y Y coordinate (dots)
     * @param options QR code options
     */
    suspend fun printQRCode(
        data: String,
        x: Int = 0,
        y: Int = 0,
        options: QRCodeOptions = QRCodeOptions()
    ): Result<Unit> {
        return session.write(generator.setQRCode(data, x, y, options))
    }

    /**
     * Print PDF417 barcode.
     */
    suspend fun printPDF417(
        data: String,
        x: Int = 0,
        y: Int = 0,
        xd: Int = 2,
        yd: Int = 6,
        columns: Int = 2,
        securityLevel: Int = 2
    ): Result<Unit> {
        return session.write(generator.printPDF417(data, x, y, xd, yd, columns, securityLevel))
    }

    /**
     * Print image.
     *
     * @param bitmap Android Bitmap image
     * @param x X coordinate (dots)
     * @param y Y coordinate (dots)
     * @param options Image printing options
     */
    suspend fun printImage(
        bitmap: Bitmap,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        // Image processing errors (bitmap resize, monochrome conversion) are returned as Result.Failure
        return try {
            // Resize bitmap if maxWidth is set
            val processedBitmap = if (options.maxWidth != null) {
                ImageProcessor.resizeBitmap(bitmap, options.maxWidth)
            } else {
                bitmap
            }

            // Convert bitmap to monochrome bitmap
            val monochromeData = ImageProcessor.bitmapToMonochrome(
                processedBitmap,
                options.threshold,
                options.ditheringAlgorithm
            )

            // Width and height must come from the processed bitmap so they match the monochrome
            // data produced from it, not from the caller's bitmap.
            val command = generator.setImage(
                monochromeData,
                x,
                y,
                processedBitmap.width,
                processedBitmap.height,
                options
            )
            // The write is inside the try, so an exception it throws is also mapped:
            // IllegalStateException to ImageProcessingFail, anything else to
            // BuildImageCommandFail.
            session.write(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // Image processing errors (bitmap resize, monochrome conversion) → UnsupportedOperationError
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    e.message ?: "Image processing failed",
                        e,
                        UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            // Other exceptions → CommunicationError
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to build image command: ${e.message}",
                    e,
                        UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }

    /**
     * Print monochrome image data.
     *
     * @param imageData Monochrome image data (byte array)
     * @param width Image width (dots)
     * @param height Image height (dots)
     * @param x X coordinate (dots)
     * @param y Y coordinate (dots)
     * @param options Image printing options
     */
    suspend fun printImage(
        imageData: ByteArray,
        width: Int,
        height: Int,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        // Image command building errors are returned as Result.Failure
        return try {
            // The caller must supply data whose layout matches width and height; no size check is
            // made here.
            val command = generator.setImage(imageData, x, y, width, height, options)
            session.write(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // Image processing errors → UnsupportedOperationError
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    e.message ?: "Image processing failed",
                        e,
                        UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            // Other exceptions → CommunicationError
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to build image command: ${e.message}",
                    e,
                        UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }

    /**
     * Get print task result.
     *
     * Uses random 7-digit IDs and queries the printer for task result using
     * "! <stateId> CAPTURE-TASK-ID <taskId> PRINTER-STATE-ID <stateId>\r\n".
     *
     * @param timeout Timeout in milliseconds (default 2000ms)
     * @return Result<PrintTaskResult> containing taskId and taskResult
     */
    suspend fun getPrintResult(timeout: Long = 2000L): Result<PrintTaskResult> {
        return session.run { conn ->
            // Use random 7-digit sequence as state ID for this request
            val stateId = ((Math.random() * 9000000) + 1000000).toInt()
            // The returned PrintTaskResult carries this locally generated taskId, not an ID read
            // back from the printer.
            val taskId = ((Math.random() * 9000000) + 1000000).toInt()

            // Build command with "! " prefix and CAPTURE-TASK-ID and PRINTER-STATE-ID
            val request =
                "! $stateId CAPTURE-TASK-ID $taskId PRINTER-STATE-ID $stateId\r\n"

            // Match the response by state ID
            val response = conn.writeThenReadWithPrinterState(
                PrinterStateType.PRINT_RESULT,
                stateId.toString(),
                request.toByteArray(),
                timeout
            )

            when (response) {
                is Result.Success -> {
                    val responseStr = response.data.trim()

                    // The result code is the fifth field
                    val parts = responseStr.split(" ")
                    // Fewer than five space-separated fields is reported as UnknownResponseFormat.
                    // Extra fields beyond five are ignored.
                    if (parts.size < 5) {
                        return@run Result.Failure(
                            PrinterError.UnknownResponseFormat(
                                responseStr,
                                "Step2 not satisfied",
                                UXPErrorCode.ResponseFormatParseError411.value
                            )
                        )
                    }

                    // success
                    return@run Result.Success(PrintTaskResult(taskId, parts[4].toIntOrNull() ?: -1))
                }

                is Result.Failure -> {
                    // Forward the original error
                    return@run Result.Failure(response.error)
                }
            }
        }
    }

    /**
     * Get print task result without explicit task id.
     *
     * The response may be split across multiple packets; a second read is made
     * when the first response has six fields.
     */
    suspend fun getPrintResultWithoutId(timeout: Long = 2000L): Result<Int> {
        return session.run { conn ->
            val sequence = (1000000..9999999).random().toString()

            // Only the leading sequence varies per request and is the key used to match the reply.
            // CAPTURE-TASK-ID and PRINTER-STATE-ID are fixed values.
            val request =
                "! $sequence CAPTURE-TASK-ID 25033 PRINTER-STATE-ID 1900000\r\n"

            when (
                val response = conn.writeThenReadWithPrinterState(
                    PrinterStateType.PRINT_RESULT,
                    sequence,
                    request.toByteArray(),
                    timeout
                )
            ) {
                is Result.Success -> {
                    // This splits on runs of whitespace, so repeated spaces do not create empty
                    // fields. The other queries split on a single space, where "a  b" gives three
                    // fields.
                    val parts = response.data.trim().split("\\s+".toRegex())
                    when {
                        // toInt throws on a non-numeric field instead of returning Result.Failure.
                        // Only this path and the six-field path use toInt; the other queries use
                        // toIntOrNull.
                        parts.size == 5 -> Result.Success(parts[4].toInt())
                        // With six fields the response is treated as possibly incomplete. After a
                        // 100 ms pause one more read is made with the same timeout, so the call
                        // can take up to about twice the timeout plus 100 ms.
                        parts.size == 6 -> {
                            // Give time to receive a partial package
                            delay(100)
                            val more = conn.read(timeout)
                            if (more is Result.Success) {
                                val parts2 = "${response.data.trim()}${String(more.data).trim()}"
                                    .split("\\s+".toRegex())
                                // The two chunks are joined with no space, so the first token of
                                // the second chunk merges into the last token of the first. For "a
                                // b c d e f" followed by "g", the result is "a b c d e fg", still
                                // six fields, and the code is read from parts2[4]. A second chunk
                                // containing spaces gives more than six fields and fails.
                                if (parts2.size == 6) {
                                    Result.Success(parts2[4].toInt())
                                } else {
                                    Result.Failure(
                                        PrinterError.UnknownResponseFormat(
                                            "${response.data.trim()}:${String(more.data).trim()}",
                                            "Unsupported response",
                                            UXPErrorCode.ResponseFormatParseError411.value
                                        )
                                    )
                                }
                            } else {
                                Result.Failure(
                                    PrinterError.UnknownResponseFormat(
                                        response.data.trim(),
                                        "Unsupported response",
                                        UXPErrorCode.ResponseFormatParseError411.value
                                    )
                                )
                            }
                        }

                        else -> Result.Failure(
                            PrinterError.UnknownResponseFormat(
                                response.data.trim(),
                                "Result part count invalid",
                                UXPErrorCode.ResponseFormatParseError411.value
                            )
                        )
                    }
                }

                is Result.Failure -> Result.Failure(response.error)
            }
        }
    }

    /**
     * Get end status (printer-state END-STATUS).
     *
     * Sends "! <stateId> DEVICE-CONFIG printer-state END-STATUS" and parses the status code from the response.
     *
     * @param timeout Timeout in milliseconds (default 2000ms)
     * @return Result<Int> containing the status code
     */
    suspend fun getEndStatus(timeout: Long = 2000L): Result<Int> {
        return session.run { conn ->
            val stateId = ((Math.random() * 9000000) + 1000000).toInt()
            // A new random seven-digit stateId is generated per call, so each reply is matched
            // only to its own request.
            val request = "! $stateId DEVICE-CONFIG printer-state END-STATUS\r\n"

            val response = conn.writeThenReadWithPrinterState(
                PrinterStateType.END_STATUS,
                stateId.toString(),
                request.toByteArray(),
                timeout
            )

            when (response) {
                is Result.Success -> {
                    val parts = response.data.trim().split(" ")
                    // "END-STATUS".split(" ").size is 1, so the status is read from the second
                    // whitespace-split field. For "1234567 5", parts[1] gives 5. A missing or
                    // non-numeric field becomes UnknownResponseFormat.
                    val status = parts.getOrNull("END-STATUS".split(" ").size)?.toIntOrNull()
                    if (status != null) Result.Success(status) else Result.Failure(
                        PrinterError.UnknownResponseFormat(
                            response.data,
                            "Unsupported response",
                            UXPErrorCode.ResponseFormatParseError411.value
                        )
                    )
                }
                is Result.Failure -> Result.Failure(response.error)
            }
        }
    }

}
