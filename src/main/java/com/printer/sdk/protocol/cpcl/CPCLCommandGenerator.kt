/*
 * Builds CPCL printer commands as byte arrays and parses the binary replies the printer sends
 * back. Each builder returns a self-contained fragment, mostly one text command ending in CR LF,
 * so callers concatenate fragments in the order the printer must receive them. A CPCL label
 * normally opens with the "!" header from setPrintArea and ends with PRINT. Text is encoded as
 * UTF-8 unless the method takes an encoding name. Images can be LZO-compressed and split into
 * row-aligned chunks, and the reply parsers find the first result marker byte and read the bytes
 * after it.
 */
package com.printer.sdk.protocol.cpcl

import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeTextPosition
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.CpclTextOptions
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrintTaskResult
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.TextAlign
import com.printer.sdk.util.ByteUtils
import com.printer.sdk.util.LZOCompressor
import java.nio.charset.Charset

class CPCLCommandGenerator {

    companion object {
        /**
         * Images larger than this many bytes (100 KiB) are split into chunks no bigger than this,
         * rounded down to whole rows but never below one row.
         */
        private const val LZO_PACK_SIZE = 100 * 1024
        // First byte of a print result reply from the printer
        private const val RESULT_MARKER: Byte = 0xCC.toByte()
        /**
         * Every text command ends with CR LF, so fragments can be joined without adding
         * separators.
         */
        private const val END = "\r\n"
        private const val SPACE = " "
    }

    fun form(): ByteArray {
        return "FORM$END".toByteArray(Charsets.UTF_8)
    }

    fun print(): ByteArray {
        return "PRINT$END".toByteArray(Charsets.UTF_8)
    }

    fun saveForm(formName: String): ByteArray {
        // Names are cut to their first 16 characters. Load and delete apply the same cut, so a
        // 20-character name still refers to the form that was saved under it.
        return "FORM SAVE ${formName.take(16)}$END".toByteArray(Charsets.UTF_8)
    }

    fun loadForm(formName: String): ByteArray {
        return "FORM LOAD ${formName.take(16)}$END".toByteArray(Charsets.UTF_8)
    }

    fun deleteForm(formName: String): ByteArray {
        return "FORM DELETE ${formName.take(16)}$END".toByteArray(Charsets.UTF_8)
    }

    fun setTaskId(taskId: Int): ByteArray {
        // The task id follows a fixed 7-byte prefix as four bytes. parsePrintTaskResult reads an
        // id back from a reply as little-endian, so id 513 comes back from the bytes 01 02 00 00.
        val taskIdBytes = ByteUtils.intTo4BytesLE(taskId)
        return ByteUtils.merge(byteArrayOf(0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30), taskIdBytes)
    }

    fun openEndStatus(enable: Boolean): ByteArray {
        // Only the fourth byte changes: it is 1 when enable is true and 0 when it is false.
        return byteArrayOf(0x1B, 0x1B, 0x31, if (enable) 0x01 else 0x00, 0x0D, 0x0A)
    }

    fun getStatus(): ByteArray {
        return byteArrayOf(0x1B, 0x68)
    }

    /**
     * Returns null when there is no marker or the marker is the last byte. Otherwise it returns
     * the following byte as an unsigned value, so [0x00, 0xCC, 0x81] gives 129.
     */
    fun parseEndStatus(buffer: ByteArray): Int? {
        val index = buffer.indexOf(RESULT_MARKER)
        if (index == -1 || buffer.size - index < 2) {
            return null
        }
        return buffer[index + 1].toInt() and 0xFF
    }

    /**
     * Needs the marker followed by five bytes: one status byte and four id bytes, lowest byte
     * first.
     */
    fun parsePrintTaskResult(buffer: ByteArray): PrintTaskResult? {
        val index = buffer.indexOf(RESULT_MARKER)
        if (index == -1 || buffer.size - index < 6) {
            return null
        }

        val statusByte = buffer[index + 1]
        val taskId = (buffer[index + 2].toInt() and 0xFF) or
                ((buffer[index + 3].toInt() and 0xFF) shl 8) or
                ((buffer[index + 4].toInt() and 0xFF) shl 16) or
                ((buffer[index + 5].toInt() and 0xFF) shl 24)

        // Bit 1 is checked before bit 0, so status 0x03 maps to 2 and 0x01 maps to 1. A non-zero
        // status with neither bit set, such as 0x04, maps to 3.
        val result = when {
            (statusByte.toInt() and 0xFF) == 0 -> 0
            (statusByte.toInt() and 0x02) == 0x02 -> 2
            (statusByte.toInt() and 0x01) == 0x01 -> 1
            else -> 3
        }

        return PrintTaskResult(taskId, result)
    }

    /**
     * Uses the same status mapping as parsePrintTaskResult but needs only the marker and one
     * status byte.
     */
    fun parsePrintResultWithoutId(buffer: ByteArray): Int? {
        val index = buffer.indexOf(RESULT_MARKER)
        if (index == -1 || buffer.size - index < 2) {
            return null
        }

        val statusByte = buffer[index + 1]
        return when {
            (statusByte.toInt() and 0xFF) == 0 -> 0
            (statusByte.toInt() and 0x02) == 0x02 -> 2
            (statusByte.toInt() and 0x01) == 0x01 -> 1
            else -> 3
        }
    }

    /**
     * Three fixed CR LF-terminated lines are returned exactly as written, with no charset
     * conversion.
     */
    fun selfTest(): ByteArray {
        return byteArrayOf(
            0x21, 0x20, 0x55, 0x54, 0x49, 0x4C, 0x49, 0x54, 0x49, 0x45, 0x53, 0x0D, 0x0A,
            0x52, 0x2D, 0x53, 0x45, 0x4C, 0x46, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x0D, 0x0A,
            0x50, 0x52, 0x49, 0x4E, 0x54, 0x0D, 0x0A
        )
    }

    fun cutPaper(partial: Boolean): ByteArray {
        return if (partial) {
            "PARTIAL-CUT$END".toByteArray(Charsets.UTF_8)
        } else {
            "CUT$END".toByteArray(Charsets.UTF_8)
        }
    }

    fun setPageWidth(width: Int): ByteArray {
        return "PW $width$END".toByteArray(Charsets.UTF_8)
    }

    /**
     * All five values are written as given, separated by spaces, and quantity defaults to 1.
     */
    fun setPrintArea(offset: Int, horizontal: Int, vertical: Int, height: Int, quantity: Int = 1): ByteArray {
        return "! $offset $horizontal $vertical $height $quantity$END".toByteArray(Charsets.UTF_8)
    }

    fun setCountry(country: String): ByteArray {
        return "COUNTRY $country$END".toByteArray(Charsets.UTF_8)
    }

    fun setEncoding(encoding: String): ByteArray {
        return "ENCODING $encoding$END".toByteArray(Charsets.UTF_8)
    }

    fun setContrast(contrast: Int): ByteArray {
        // The level is clamped to 0..3, so 7 is sent as 3 and -1 as 0.
        return "CONTRAST ${contrast.coerceIn(0, 3)}$END".toByteArray(Charsets.UTF_8)
    }

    fun setLayer(layer: Int): ByteArray {
        return "SETLAYER $layer$END".toByteArray(Charsets.UTF_8)
    }

    fun feedPaper(lines: Int): ByteArray {
        return "FORM$END".toByteArray(Charsets.UTF_8)
    }

    fun backFeed(distance: Int): ByteArray {
        return "BACKFEED $distance$END".toByteArray(Charsets.UTF_8)
    }

    /**
     * When bold is above zero, the TEXT command is wrapped in a clamped SETBOLD (9 becomes 5) and
     * a trailing SETBOLD 0, so bold does not carry into later commands. The whole string uses the
     * named charset, and Charset.forName throws for an unknown name.
     */
    fun setText(text: String, x: Int, y: Int, options: CpclTextOptions, encoding: String): ByteArray {
        val builder = StringBuilder()
        if (options.bold > 0) {
            builder.append("SETBOLD ${options.bold.coerceIn(0, 5)}$END")
        }
        builder.append("TEXT ${options.fontSize} 0 $x $y $text$END")
        if (options.bold > 0) {
            builder.append("SETBOLD 0$END")
        }
        return builder.toString().toByteArray(Charset.forName(encoding))
    }

    fun setUnderline(enabled: Boolean): ByteArray {
        return if (enabled) {
            "UNDERLINE ON$END".toByteArray(Charsets.UTF_8)
        } else {
            "UNDERLINE OFF$END".toByteArray(Charsets.UTF_8)
        }
    }

    fun setAlign(align: TextAlign): ByteArray {
        return when (align) {
            TextAlign.LEFT -> "LEFT$END".toByteArray(Charsets.UTF_8)
            TextAlign.CENTER -> "CENTER$END".toByteArray(Charsets.UTF_8)
            TextAlign.RIGHT -> "RIGHT$END".toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Each BarcodeType is mapped to its CPCL symbology keyword, and the bar ratio is fixed at 1.
     */
    fun setBarcode(data: String, type: BarcodeType, x: Int, y: Int, options: BarcodeOptions): ByteArray {
        val builder = StringBuilder()
        val barcodeType = when (type) {
            BarcodeType.CODE128 -> "128"
            BarcodeType.CODE39 -> "39"
            BarcodeType.EAN13 -> "EAN13"
            BarcodeType.EAN8 -> "EAN8"
            BarcodeType.UPCA -> "UPCA"
            BarcodeType.UPCE -> "UPCE"
            BarcodeType.ITF -> "I2OF5"
            BarcodeType.CODABAR -> "CODABAR"
        }

        // Any position other than NONE gives the same output: BARCODE-TEXT is switched on before
        // the barcode and off after it.
        if (options.textPosition != BarcodeTextPosition.NONE) {
            builder.append("BARCODE-TEXT 7 0 5$END")
        }

        builder.append("BARCODE ${barcodeType} ${options.width} 1 ${options.height} $x $y $data$END")

        if (options.textPosition != BarcodeTextPosition.NONE) {
            builder.append("BARCODE-TEXT OFF$END")
        }

        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The first line fixes QR model 2 and takes the unit size from options. With level M and data
     * "ABC", the second line is "MA,ABC".
     */
    fun setQRCode(data: String, x: Int, y: Int, options: QRCodeOptions): ByteArray {
        val builder = StringBuilder()
        builder.append("BARCODE QR $x $y")
        val errorCorrection = when (options.errorCorrection) {
            QRErrorCorrection.L -> "L"
            QRErrorCorrection.M -> "M"
            QRErrorCorrection.Q -> "Q"
            QRErrorCorrection.H -> "H"
        }
        builder.append(" M 2 U ${options.size}$END")
        // The data sits on its own line after the level letter and "A,", and ENDQR closes the QR block.
        builder.append("${errorCorrection}A,$data${END}ENDQR$END")
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    fun setImage(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int, options: ImageOptions): ByteArray {
        // Rounds the pixel width up to whole bytes, so 203 dots gives 26 bytes per row.
        val bytesPerRow = (width + 7) / 8
        return when (options.compression) {
            CompressionType.LZO -> buildLzoImageCommand(imageData, bytesPerRow, height, x, y)
            else -> {
                // Without LZO, the image bytes are written as given between the CG header and CR
                // LF.
                val prefix = "CG $bytesPerRow $height $x $y$SPACE".toByteArray(Charsets.UTF_8)
                val suffix = END.toByteArray(Charsets.UTF_8)
                ByteUtils.merge(prefix, imageData, suffix)
            }
        }
    }

    /**
     * Writes BACKGROUND followed by BKT, both encoded with the given charset, which defaults to
     * GBK.
     */
    fun printBackgroundText(
        text: String,
        x: Int,
        y: Int,
        size: Int,
        background: Int,
        encoding: String = "GBK"
    ): ByteArray {
        val builder = StringBuilder()
        builder.append("BACKGROUND $background$END")
        builder.append("BKT $size 0 $x $y $text$END")
        return builder.toString().toByteArray(Charset.forName(encoding))
    }

    fun printReverse(): ByteArray {
        return "POPRINT$END".toByteArray(Charsets.UTF_8)
    }

    /**
     * The level is clamped to 0..5.
     */
    fun setBold(level: Int): ByteArray {
        return "SETBOLD ${level.coerceIn(0, 5)}$END".toByteArray(Charsets.UTF_8)
    }

    /**
     * The speed is clamped to 0..5.
     */
    fun setSpeed(speed: Int): ByteArray {
        return "SPEED ${speed.coerceIn(0, 5)}$END".toByteArray(Charsets.UTF_8)
    }

    fun setMagnification(width: Int, height: Int): ByteArray {
        return "SETMAG $width $height$END".toByteArray(Charsets.UTF_8)
    }

    fun beep(duration: Int): ByteArray {
        return "BEEP $duration$END".toByteArray(Charsets.UTF_8)
    }

    /**
     * With the default arguments, the parameter line reads "XD 2 YD 6 C 2 S 2".
     */
    fun printPDF417(
        data: String,
        x: Int,
        y: Int,
        xd: Int = 2,
        yd: Int = 6,
        columns: Int = 2,
        securityLevel: Int = 2
    ): ByteArray {
        // The data goes on the line after the parameters, and ENDPDF closes the PDF417 block.
        return "BARCODE PDF-417 $x $y XD $xd YD $yd C $columns S $securityLevel$END$data${END}ENDPDF$END".toByteArray(Charsets.UTF_8)
    }

    fun drawLine(x0: Int, y0: Int, x1: Int, y1: Int, thickness: Int): ByteArray {
        return "LINE $x0 $y0 $x1 $y1 $thickness$END".toByteArray(Charsets.UTF_8)
    }

    fun drawBox(x0: Int, y0: Int, x1: Int, y1: Int, thickness: Int): ByteArray {
        return "BOX $x0 $y0 $x1 $y1 $thickness$END".toByteArray(Charsets.UTF_8)
    }

    fun drawInverseLine(x0: Int, y0: Int, x1: Int, y1: Int, thickness: Int): ByteArray {
        return "INVERSE-LINE $x0 $y0 $x1 $y1 $thickness$END".toByteArray(Charsets.UTF_8)
    }

    fun printTextWithFont(text: String, fontName: String, xScale: Int, yScale: Int, x: Int, y: Int, encoding: String = "GBK"): ByteArray {
        return "TEXT $fontName $xScale $yScale $x $y $text$END".toByteArray(Charset.forName(encoding))
    }

    /**
     * Same as the overload above, except that command takes the place of the TEXT keyword.
     */
    fun printTextWithFont(command: String, text: String, fontName: String, xScale: Int, yScale: Int, x: Int, y: Int, encoding: String = "GBK"): ByteArray {
        return "$command $fontName $xScale $yScale $x $y $text$END".toByteArray(Charset.forName(encoding))
    }

    fun printTextBlock(
        text: String,
        x: Int,
        y: Int,
        font: String = "0",
        size: Int = 8,
        lineSpace: Int = 0,
        width: Int,
        encoding: String = "GBK"
    ): ByteArray {
        // Unlike TEXT, TL writes the size before the font.
        return "TL $size $font $x $y $lineSpace $width $text$END".toByteArray(Charset.forName(encoding))
    }

    fun setTextRaw(command: String, font: String, size: String, x: Int, y: Int, text: String, encoding: String = "GBK"): ByteArray {
        return "$command $font $size $x $y $text$END".toByteArray(Charset.forName(encoding))
    }

    // Large images are sent as several CGLZO commands, each holding whole rows
    private fun buildLzoImageCommand(imageData: ByteArray, widthBytes: Int, height: Int, x: Int, y: Int): ByteArray {
        // Data up to the limit, or a non-positive row width, is sent as one CGLZO command whose
        // header carries the compressed length. If compression returns null, an
        // IllegalStateException is thrown.
        if (imageData.size <= LZO_PACK_SIZE || widthBytes <= 0) {
            val compressed = LZOCompressor.tryCompress(imageData)
                ?: throw IllegalStateException("LZO compression unavailable or failed")
            val header = "CGLZO $widthBytes $height $x $y ${compressed.size}$END".toByteArray(Charsets.UTF_8)
            return ByteUtils.merge(header, compressed, END.toByteArray(Charsets.UTF_8))
        }

        val segments = mutableListOf<ByteArray>()
        var offset = 0
        var initialOffsetY = y
        // Chunks hold whole rows. With widthBytes 48, 102400 / 48 gives 2133 rows, so each chunk
        // is 102384 bytes.
        val segmentSize = (LZO_PACK_SIZE / widthBytes).coerceAtLeast(1) * widthBytes
        while (offset < imageData.size) {
            val end = (offset + segmentSize).coerceAtMost(imageData.size)
            val segment = imageData.copyOfRange(offset, end)
            val compressed = LZOCompressor.tryCompress(segment)
                ?: throw IllegalStateException("LZO compression unavailable or failed")
            // The last chunk can be shorter, so its row count is computed from its own length.
            val rows = segment.size / widthBytes
            val header = "CGLZO $widthBytes $rows $x $initialOffsetY ${compressed.size}$END".toByteArray(Charsets.UTF_8)
            segments.add(ByteUtils.merge(header, compressed, END.toByteArray(Charsets.UTF_8)))
            offset = end
            // Each chunk's y advances by the rows already sent, so chunks stack directly. A
            // 48-byte-wide image of 3000 rows becomes 2133 rows at y, then 867 rows at y + 2133.
            initialOffsetY += rows
        }
        // All chunk commands are joined in order into a single array.
        return ByteUtils.merge(*segments.toTypedArray())
    }

    /**
     * An empty reply means offline, and otherwise only the last byte is read. Bit 1 means paper
     * out and bit 2 means overheating. Printing is reported only for a non-zero byte with neither
     * bit set, so 0x01 is printing, 0x02 is paper out and 0x00 is online and idle.
     */
    fun parseStatus(response: ByteArray): PrinterStatus {
        if (response.isEmpty()) {
            return PrinterStatus(isOnline = false)
        }
        val statusByte = response[response.size - 1]
        return PrinterStatus(
            isOnline = true,
            isPaperOut = (statusByte.toInt() and 0x02) == 0x02,
            isOverheating = (statusByte.toInt() and 0x04) == 0x04,
            isPrinting = (statusByte.toInt() and 0xFF) != 0 && (statusByte.toInt() and 0x06) == 0
        )
    }
}
