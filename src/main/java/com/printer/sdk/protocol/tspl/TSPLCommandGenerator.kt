/*
 * Builds TSPL label-printer commands as byte arrays, one command per call, each ending in CR LF.
 * No state is kept between calls, so the caller joins the results in the order the printer should
 * run them: size and gap setup, then clear, then drawing, then print. Text-bearing commands are
 * encoded with a charset the caller names, and the rest use Kotlin's default UTF-8. setImage
 * appends raw or LZO-compressed bitmap bytes after an ASCII header, and parseStatus decodes the
 * reply to the query bytes from getStatus.
 */
package com.printer.sdk.protocol.tspl

import android.util.Log

import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeTextPosition
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.TextAlign
import com.printer.sdk.model.TextOptions
import com.printer.sdk.util.ByteUtils
import com.printer.sdk.util.LZOCompressor

import java.nio.charset.Charset

class TSPLCommandGenerator {

    /**
     * This overload writes the unit after each value with a space, e.g. ("40","30","mm") gives
     * "SIZE 40 mm, 30 mm". The Int overload below always uses mm with no space, giving "SIZE
     * 40mm,30mm".
     */
    fun setSize(width: String, height: String, unit: String): ByteArray =
        "SIZE $width $unit, $height $unit\r\n".toByteArray()

    fun setSize(width: Int, height: Int): ByteArray =
        "SIZE ${width}mm,${height}mm\r\n".toByteArray()

    fun setGap(distance: String, offset: String, unit: String): ByteArray =
        "GAP $distance $unit, $offset $unit\r\n".toByteArray()

    /**
     * The offset defaults to 0, so setGap(2) gives "GAP 2mm,0mm".
     */
    fun setGap(distance: Int, offset: Int = 0): ByteArray =
        "GAP ${distance}mm,${offset}mm\r\n".toByteArray()

    fun setBlackMark(height: Int, offset: Int = 0): ByteArray =
        "BLINE ${height}mm,${offset}mm\r\n".toByteArray()

    fun setOffset(distance: Int): ByteArray =
        "OFFSET ${distance}mm\r\n".toByteArray()

    fun setDirection(direction: Int): ByteArray =
        "DIRECTION $direction\r\n".toByteArray()

    fun setReference(x: Int, y: Int): ByteArray =
        "REFERENCE $x,$y\r\n".toByteArray()

    fun clear(): ByteArray =
        "CLS\r\n".toByteArray()

    /**
     * Alias that returns the same bytes as clear().
     */
    fun cls(): ByteArray = clear()

    /**
     * The second field is always 1; only the copy count varies.
     */
    fun print(copies: Int): ByteArray =
        "PRINT $copies,1\r\n".toByteArray()

    /**
     * Out-of-range values are clamped rather than rejected: 20 becomes 15 and -3 becomes 0.
     */
    fun setDensity(density: Int): ByteArray =
        "DENSITY ${density.coerceIn(0, 15)}\r\n".toByteArray()

    /**
     * Clamped to 1..15, so a speed of 0 is sent as 1.
     */
    fun setSpeed(speed: Int): ByteArray =
        "SPEED ${speed.coerceIn(1, 15)}\r\n".toByteArray()

    fun setText(
        text: String,
        x: Int,
        y: Int,
        options: TextOptions,
        encoding: String
    ): ByteArray {
        // The font is fixed and rotation is always written as 0; only position, scale, alignment
        // and text come from the caller.
        val font = "4"
        // Both multipliers come from fontSize / 8, clamped to 1..8, so scaling is always equal on
        // both axes. For example, 24 gives 3, 7 gives 0 and is raised to 1, and 100 gives 12 and
        // is capped at 8.
        val xMul = (options.fontSize / 8).coerceIn(1, 8)
        val yMul = (options.fontSize / 8).coerceIn(1, 8)
        val align = when (options.align) {
            TextAlign.LEFT -> "0"
            TextAlign.CENTER -> "1"
            TextAlign.RIGHT -> "2"
        }

        // The text is placed between quotes as given. Charset.forName throws if the encoding name
        // is unknown or unsupported.
        val cmd = "TEXT $x,$y,\"$font\",0,$xMul,$yMul,$align,\"$text\"\r\n"
        return cmd.toByteArray(Charset.forName(encoding))
    }

    /**
     * Each value is written inside quotes as the font field of TEXT or BLOCK. The single digits
     * and the file-style names are passed as they are.
     */
    enum class FontType(val value: String) {
        FONT_1("1"),
        FONT_2("2"),
        FONT_3("3"),
        FONT_4("4"),
        FONT_5("5"),
        FONT_6("6"),
        FONT_7("7"),
        FONT_8("8"),
        FONT_TSS24("TSS24.BF2"),
        FONT_TSS32("TSS32.BF2"),
        FONT_TST24("TST24.BF2"),
        FONT_TST32("TST32.BF2"),
        FONT_ROMAN("ROMAN.TTF"),
        FONT_ARIAL("ARIAL.TTF")
    }

    /**
     * Unlike setText, this command has no alignment field, and rotation and multipliers are passed
     * through without clamping. The text is encoded as GBK unless another charset is given.
     */
    fun printTextWithFont(
        text: String,
        x: Int,
        y: Int,
        fontType: FontType,
        rotation: Int = 0,
        xMul: Int = 1,
        yMul: Int = 1,
        encoding: String = "GBK"
    ): ByteArray {
        val cmd = "TEXT $x,$y,\"${fontType.value}\",$rotation,$xMul,$yMul,\"$text\"\r\n"
        return cmd.toByteArray(Charset.forName(encoding))
    }

    fun printPDF417(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        rotate: Int,
        options: List<String> = emptyList(),
        expression: String
    ): ByteArray {
        // The options are wrapped in commas, so a comma stands before the quoted expression with
        // or without options.
        val optionsStr = if (options.isNotEmpty()) "," + options.joinToString(",") + "," else ","
        // For example, options ["P0","E3"] give "PDF417 10,20,200,100,0,P0,E3,\"data\"", and no
        // options give "PDF417 10,20,200,100,0,\"data\"".
        val cmd = "PDF417 $x,$y,$width,$height,$rotate$optionsStr\"$expression\"\r\n"
        return cmd.toByteArray()
    }

    fun printDataMatrix(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        xm: Int,
        row: Int,
        col: Int,
        expression: String
    ): ByteArray {
        // All fields are written in parameter order without range checks.
        val cmd = "DMATRIX $x,$y,$width,$height,$xm,$row,$col,\"$expression\"\r\n"
        return cmd.toByteArray()
    }

    fun printMaxiCode(
        x: Int,
        y: Int,
        mode: Int,
        classType: Int,
        country: Int,
        post: String,
        lm: String,
        message: String
    ): ByteArray {
        // post and lm are written unquoted, while message is quoted.
        val cmd = "MAXICODE $x,$y,$mode,$classType,$country,$post,$lm,\"$message\"\r\n"
        return cmd.toByteArray()
    }

    fun printTextBlock(
        text: String,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        fontType: FontType = FontType.FONT_4,
        rotation: Int = 0,
        xMul: Int = 1,
        yMul: Int = 1,
        encoding: String = "GBK"
    ): ByteArray {
        // BLOCK X,Y,W,H,"FONT",ROT,XM,YM,"text"
        val cmd = "BLOCK $x,$y,$width,$height,\"${fontType.value}\",$rotation,$xMul,$yMul,\"$text\"\r\n"
        // Defaults to font "4", no rotation, unit scale and GBK encoding.
        return cmd.toByteArray(Charset.forName(encoding))
    }

    /**
     * Clamped to 0..11.
     */
    fun printWaterMark(density: Int): ByteArray =
        "WATERMARK ${density.coerceIn(0, 11)}\r\n".toByteArray()

    fun sound(level: Int, interval: Int): ByteArray =
        "SOUND $level,$interval\r\n".toByteArray()

    fun putPcx(x: Int, y: Int, filename: String): ByteArray =
        "PUTPCX $x,$y,\"$filename\"\r\n".toByteArray()

    /**
     * The header carries the width in bytes, not pixels, rounded up to whole bytes: width 100
     * gives 13. Each row therefore needs 13 bytes, and imageData is taken as already packed to
     * that size.
     */
    fun setImage(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int, options: ImageOptions): ByteArray {
        val widthBytes = (width + 7) / 8
        Log.d("TSPL_CMD", "setImage: w=$width, h=$height, widthBytes=$widthBytes, imageData.size=${imageData.size}, compression=${options.compression}")
        return when (options.compression) {
            CompressionType.LZO -> {
                // The LZO form uses mode 16 and puts the compressed length, as four little-endian
                // bytes, between the header and the payload. This lets the payload size differ
                // from widthBytes × height.
                val compressed = LZOCompressor.compress(imageData)
                val header = "BITMAP $x,$y,$widthBytes,$height,16,".toByteArray(Charsets.UTF_8)
                val dataLen = ByteUtils.intTo4BytesLE(compressed.size)
                Log.d("TSPL_CMD", "setImage LZO: compressedSize=${compressed.size}, headerSize=${header.size}, lengthBytes=${dataLen.size}, total=${header.size + dataLen.size + compressed.size}")
                Log.d("TSPL_CMD", "setImage LZO header: ${String(header, Charsets.UTF_8)}")
                Log.d("TSPL_CMD", "setImage LZO compressed=${compressed.size == imageData.size} (same as uncompressed)")
                ByteUtils.merge(header, dataLen, compressed)
            }

            // The uncompressed form uses mode 0 and has no length field, so the data size follows
            // only from widthBytes and height.
            CompressionType.NONE -> {
                val header = "BITMAP $x,$y,$widthBytes,$height,0,".toByteArray(Charsets.UTF_8)
                Log.d("TSPL_CMD", "setImage NONE: headerSize=${header.size}, dataSize=${imageData.size}, total=${header.size + imageData.size}")
                ByteUtils.merge(header, imageData)
            }
        }
    }

    fun setQRCode(data: String, x: Int, y: Int, options: QRCodeOptions): ByteArray {
        // Each enum level maps to the letter of the same name.
        val ecLevel = when (options.errorCorrection) {
            QRErrorCorrection.L -> "L"
            QRErrorCorrection.M -> "M"
            QRErrorCorrection.Q -> "Q"
            QRErrorCorrection.H -> "H"
        }
        // QRCODE X,Y,ECC,CELL_WIDTH,MODE,ROTATION,"data"
        val cmd = "QRCODE $x,$y,$ecLevel,${options.size},A,${options.rotation},\"$data\"\r\n"
        return cmd.toByteArray()
    }

    fun setBarcode(data: String, type: BarcodeType, x: Int, y: Int, options: BarcodeOptions): ByteArray {
        // ITF is sent as the ITF14 symbology.
        val typeStr = when (type) {
            BarcodeType.CODE128 -> "128"
            BarcodeType.CODE39 -> "39"
            BarcodeType.EAN13 -> "EAN13"
            BarcodeType.EAN8 -> "EAN8"
            BarcodeType.UPCA -> "UPCA"
            BarcodeType.UPCE -> "UPCE"
            BarcodeType.ITF -> "ITF14"
            BarcodeType.CODABAR -> "CODABAR"
        }
        val textPos = when (options.textPosition) {
            BarcodeTextPosition.NONE -> "0"
            BarcodeTextPosition.ABOVE -> "1"
            BarcodeTextPosition.BELOW -> "2"
            BarcodeTextPosition.BOTH -> "3"
        }
        // options.width fills both the narrow and the wide bar fields, so the bars are always
        // drawn at a 1:1 ratio.
        val cmd = "BARCODE $x,$y,\"$typeStr\",${options.height},$textPos,${options.rotation},${options.width},${options.width},\"$data\"\r\n"
        return cmd.toByteArray()
    }

    fun drawBox(x: Int, y: Int, width: Int, height: Int, thickness: Int): ByteArray {
        // BOX takes corner coordinates, so width and height are added to the start point: x=10
        // with width=100 gives an end x of 110.
        val cmd = "BOX $x,$y,${x + width},${y + height},$thickness\r\n"
        return cmd.toByteArray()
    }

    fun setBold(bold: Int): ByteArray =
        "BOLD ${bold.coerceIn(0, 1)}\r\n".toByteArray()

    fun backFeed(len: Int): ByteArray =
        "BACKFEED $len\r\n".toByteArray()

    fun limitFeed(maxLen: Int): ByteArray =
        "LIMITFEED ${maxLen}mm\r\n".toByteArray()

    /**
     * Clamped to 1..8 before being written after SET PEEL.
     */
    fun setBlackMarkPosition(mode: Int): ByteArray =
        "SET PEEL ${mode.coerceIn(1, 8)}\r\n".toByteArray()

    fun formFeed(): ByteArray =
        "FORMFEED\r\n".toByteArray()

    fun home(): ByteArray =
        "HOME\r\n".toByteArray()

    fun setCodePage(codePage: String): ByteArray =
        "CODEPAGE $codePage\r\n".toByteArray()

    /**
     * Takes a diameter and the top-left point as given, with no conversion as in drawBox.
     */
    fun drawCircle(x: Int, y: Int, diameter: Int, thickness: Int): ByteArray =
        "CIRCLE $x,$y,$diameter,$thickness\r\n".toByteArray()

    /**
     * Width and height are sent unchanged, not turned into end coordinates.
     */
    fun drawEllipse(x: Int, y: Int, width: Int, height: Int, thickness: Int): ByteArray =
        "ELLIPSE $x,$y,$width,$height,$thickness\r\n".toByteArray()

    fun drawBar(x: Int, y: Int, width: Int, height: Int): ByteArray =
        "BAR $x,$y,$width,$height\r\n".toByteArray()

    fun erase(x: Int, y: Int, width: Int, height: Int): ByteArray =
        "ERASE $x,$y,$width,$height\r\n".toByteArray()

    fun reverse(x: Int, y: Int, width: Int, height: Int): ByteArray =
        "REVERSE $x,$y,$width,$height\r\n".toByteArray()

    fun cutPaper(): ByteArray =
        "CUT\r\n".toByteArray()

    fun feedPaper(lines: Int): ByteArray =
        "FEED $lines\r\n".toByteArray()

    /**
     * A fixed five-byte query, not built from text like the other commands. The reply to it is
     * what parseStatus reads.
     */
    fun getStatus(): ByteArray = byteArrayOf(0x1B, 0x21, 0x3F, 0x0D, 0x0A)

    fun selfTest(): ByteArray =
        "SELFTEST\r\n".toByteArray()

    /**
     * An empty response is reported as not valid and paused, since no status byte exists.
     */
    fun parseStatus(response: ByteArray): PrinterStatus {
        if (response.isEmpty()) {
            return PrinterStatus(
                isValid = false,
                isPaused = true
            )
        }
        // A 6-byte response carries the status byte at offset 4
        val index = if (response.size == 6) 4 else 0
        if (index >= response.size) {
            return PrinterStatus(
                isValid = false,
                isPaused = true
            )
        }

        // The status byte is sign-extended; the bits tested all lie below 0x80.
        val b = response[index].toInt()
        // A valid reply never reports paused. Bit 0x01 means head open, 0x02 paper jammed, 0x04
        // paper empty and 0x20 printing.
        return PrinterStatus(
            isValid = true,
            isPaperEmpty = (b and 0x04) != 0,
            isPrinting = (b and 0x20) != 0,
            isPaused = false,
            isHeadOpen = (b and 0x01) != 0,
            isPaperJammed = (b and 0x02) != 0
        )
    }

    companion object {
        private const val COMMA = ","
        private const val END = "\r\n"
        private const val MM = "mm"
        private const val QUOTE = "\""
    }
}
