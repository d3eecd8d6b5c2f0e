/*
 * Builds printer commands as byte arrays: mostly caret- or tilde-prefixed text lines ending in CR
 * LF and encoded as UTF-8, plus a few fixed escape byte sequences. The class holds no state and
 * sends nothing, so callers join the returned arrays in order. A label opens with start() (^XA)
 * and closes with end() or print(), which both emit ^XZ. Field commands such as setFieldOrigin,
 * the barcode, QR and text builders, and fieldData go in between. The "Advanced" methods turn
 * rotation degrees and enum values into arguments for the lower-level builders. parseStatus is the
 * one reader: it turns a status reply into PrinterStatus flags.
 */
package com.printer.sdk.protocol.zpl

import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.util.ByteUtils
import com.printer.sdk.util.LZOCompressor
import java.io.IOException
import java.nio.charset.Charset

/**
 * Has no fields, so every result depends only on the arguments, and each call returns a newly
 * built array.
 */
class ZPLCommandGenerator {

    /**
     * Only the Wi-Fi builders read these settings. An empty password drops the key line. ipAddress
     * is read only when dhcp is false. gateway, subnetMask and encryption are read only by
     * setWiFiSTAMode.
     */
    data class WiFiConfig(
        val ssid: String,
        val password: String = "",
        val encryption: String = "WPA2",
        val dhcp: Boolean = true,
        val ipAddress: String = "",
        val gateway: String = "",
        val subnetMask: String = ""
    )

    /**
     * Returns a fixed five-byte escape sequence, not a text command.
     */
    fun cleanMissedHitsTask(): ByteArray {
        return byteArrayOf(
            0x1B.toByte(),
            0x1C.toByte(),
            0x26.toByte(),
            0x63.toByte(),
            0x6C.toByte()
        )
    }

    fun comment(text: String): ByteArray {
        val command = "^FX$text\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun cutPaper(partial: Boolean): ByteArray {
        // Maps partial to "^CN1" and a full cut to "^CN0".
        val mode = if (partial) "1" else "0"
        val command = "^CN$mode\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun drawBox(
        width: Int,
        height: Int,
        thickness: Int,
        color: Char = 'B',
        rounding: Int = 0
    ): ByteArray {
        // Arguments are inserted unchecked; drawBox(100, 50, 3) gives "^GB100,50,3,B,0".
        val command = "^GB$width,$height,$thickness,$color,$rounding\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun drawCircle(diameter: Int, thickness: Int, color: Char = 'B'): ByteArray {
        val command = "^GC$diameter,$thickness,$color\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun drawDiagonalLine(
        width: Int,
        height: Int,
        thickness: Int,
        color: Char = 'B',
        orientation: Char = 'R'
    ): ByteArray {
        val command = "^GD$width,$height,$thickness,$color,$orientation\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun end(): ByteArray {
        val command = "^XZ\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun feedPaper(lines: Int): ByteArray {
        // Emits the same ^LL command as setLabelLength, with the value scaled by 10: feedPaper(5)
        // gives "^LL50". The Int multiply is unchecked, so lines above Int.MAX_VALUE / 10 wrap
        // around.
        val length = lines * 10
        val command = "^LL$length\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun fieldData(data: String): ByteArray {
        // Closes the field with its own ^FS, so a following fieldSeparator() would add a second
        // separator.
        val command = "^FD$data^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun fieldSeparator(): ByteArray {
        val command = "^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun getFirmwareVersion(): ByteArray {
        // Returns a fixed byte sequence instead of encoding a string like the other query methods.
        return byteArrayOf(
            0x1B.toByte(),
            0x1C.toByte(),
            0x26.toByte(),
            0x20.toByte(),
            0x56.toByte(),
            0x31.toByte(),
            0x20.toByte(),
            0x67.toByte(),
            0x65.toByte(),
            0x74.toByte(),
            0x76.toByte(),
            0x61.toByte(),
            0x6C.toByte(),
            0x20.toByte(),
            0x22.toByte(),
            0x70.toByte(),
            0x72.toByte(),
            0x69.toByte(),
            0x6E.toByte(),
            0x74.toByte(),
            0x65.toByte(),
            0x72.toByte(),
            0x5F.toByte(),
            0x76.toByte(),
            0x65.toByte(),
            0x72.toByte(),
            0x73.toByte(),
            0x69.toByte(),
            0x6F.toByte(),
            0x6E.toByte(),
            0x22.toByte(),
            0x0D.toByte(),
            0x0A.toByte()
        )
    }

    fun getSerialNumber(): ByteArray {
        val command = "~HQSN\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun getStatus(): ByteArray {
        val command = "~HQES\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun getWiFiConfig(): ByteArray {
        // Carries its own ^XA and ^XZ framing, so the result is a complete label on its own and is
        // not meant to go between start() and end().
        val command = "^XA\r\n^HH\r\n^XZ\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns at the first line containing "ERROR" and ignores any later ones. An empty response,
     * or one without the "PRINTER STATUS" marker, gives a status where only isError is true.
     */
    fun parseStatus(response: ByteArray): PrinterStatus {
        if (response.isEmpty()) {
            return PrinterStatus(isError = true)
        }

        // Bytes that are not valid UTF-8 are replaced during decoding rather than causing a
        // failure, so the marker check still runs.
        val responseStr = String(response, Charsets.UTF_8)
        if (!responseStr.contains("PRINTER STATUS")) {
            return PrinterStatus(isError = true)
        }

        // Splits on both CR LF and bare LF, so replies with either line ending are read line by
        // line.
        responseStr.split("\r\n", "\n").forEach { line ->
            if (line.contains("ERROR")) {
                // Only hex digits and spaces survive. For example, "ERRORS: 1 00000000 0000000A"
                // keeps "E 1 00000000 0000000A", and the last part, A, sets bits 2 and 8 but not
                // 1. The part is read as a hexadecimal number. A line with no hex digits leaves one
                // empty part, which falls back to 0 and clears every bit flag.
                val cleaned = line.replace(Regex("[^0-9A-Fa-f ]"), "").trim()
                val parts = cleaned.split(Regex("\\s+"))
                // Always true, because split returns at least one element, so the first line
                // containing ERROR always returns here.
                if (parts.isNotEmpty()) {
                    // The last number on the error line carries the error flag bits
                    val statusHex = parts.last().toLongOrNull(16)?.toInt() ?: 0
                    // The hex part is parsed as a Long and then cut to its low 32 bits, so
                    // "100000001" becomes 1 and sets paper out. A part too large for a signed Long
                    // gives null and falls back to 0. The flags come from bit 1 (paper out), bit 2
                    // (ribbon out) and bit 4 (head open).
                    return PrinterStatus(
                        isValid = true,
                        isPaperOut = (statusHex and 1) == 1,
                        isHeadOpen = (statusHex and 4) == 4,
                        isRibbonOut = (statusHex and 2) == 2
                    )
                }
            }
        }

        // The marker was found but no ERROR line was, so only isValid is true.
        return PrinterStatus(isValid = true)
    }

    fun print(copies: Int): ByteArray {
        // Ends with ^XZ, so this closes the label in place of end().
        val command = "^PQ$copies\r\n^XZ\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun printBarcode(
        x: Int,
        y: Int,
        type: Int,
        ratio: Int,
        orientation: Char,
        height: Int,
        printInterpretationLine: Boolean,
        data: String
    ): ByteArray {
        // The output is ^FO with the position, ^BY with only the ratio, one symbology command
        // chosen by type, then ^FD, the data and ^FS.
        val builder = StringBuilder()
        builder.append("^FO$x,$y")
        builder.append("\r\n^BY$ratio")

        // For example, type 0 with orientation 'N', height 100 and the interpretation line on
        // appends "^B3N,N,100,Y,N". Any type outside 0..8 gets the same ^BC command as type 4.
        when (type) {
            0 -> {
                builder.append(
                    "^B3${orientation},N,$height,${if (printInterpretationLine) "Y" else "N"}" +
                        ",N"
                )
            }

            1 -> {
                builder.append(
                    "^B8${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N"
                )
            }

            2 -> {
                builder.append(
                    "^B9${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,Y"
                )
            }

            3 -> {
                builder.append(
                    "^BA${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,N"
                )
            }

            4 -> {
                builder.append(
                    "^BC${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,N"
                )
            }

            5 -> {
                builder.append(
                    "^BE${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N"
                )
            }

            6 -> {
                builder.append(
                    "^BK${orientation},N,$height,${if (printInterpretationLine) "Y" else "N"},N"
                )
            }

            7 -> {
                builder.append(
                    "^B2${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,N"
                )
            }

            8 -> {
                builder.append(
                    "^BU${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,Y"
                )
            }

            else -> {
                builder.append(
                    "^BC${orientation},$height,${if (printInterpretationLine) "Y" else "N"},N,N"
                )
            }
        }

        builder.append("^FD$data^FS\r\n")
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    fun printBarcodeAdvanced(
        data: String,
        type: BarcodeType,
        x: Int,
        y: Int,
        height: Int = 100,
        rotation: Int = 0,
        printHRI: Boolean = true
    ): ByteArray {
        // The when is exhaustive over BarcodeType, so a new enum value will not compile until it
        // is mapped.
        val barcodeType = when (type) {
            // Each value is an index into printBarcode's when: CODE128 maps to 4 (^BC) and EAN13
            // maps to 5 (^BE).
            BarcodeType.CODE39 -> 0
            BarcodeType.ITF -> 7
            BarcodeType.EAN8 -> 1
            BarcodeType.UPCA -> 8
            BarcodeType.UPCE -> 2
            BarcodeType.CODABAR -> 6
            BarcodeType.CODE128 -> 4
            BarcodeType.EAN13 -> 5
        }

        // Only exactly 90, 180 and 270 rotate the symbol; any other value, including -90 or 360,
        // gives 'N'.
        val direction = when (rotation) {
            90 -> 'R'
            180 -> 'I'
            270 -> 'B'
            else -> 'N'
        }

        // The ratio is fixed at 2, so callers of this method cannot change the ^BY value.
        return printBarcode(
            x = x,
            y = y,
            type = barcodeType,
            ratio = 2,
            orientation = direction,
            height = height,
            printInterpretationLine = printHRI,
            data = data
        )
    }

    fun printPRNTemplate(prnContent: String): ByteArray {
        // Passes the content through as UTF-8 unchanged, adding no ^XA/^XZ framing or line
        // endings.
        return prnContent.toByteArray(Charsets.UTF_8)
    }

    fun printQRCodeAdvanced(
        data: String,
        x: Int,
        y: Int,
        rotation: Int = 0
    ): ByteArray {
        val direction = when (rotation) {
            90 -> 'R'
            180 -> 'I'
            270 -> 'B'
            else -> 'N'
        }

        // Magnification is fixed at 2 and size at 5; only position, rotation and data vary.
        return printQRcode(
            x = x,
            y = y,
            orientation = direction,
            magnification = 2,
            size = 5,
            data = data
        )
    }

    fun printQRcode(
        x: Int,
        y: Int,
        orientation: Char,
        magnification: Int,
        size: Int,
        data: String
    ): ByteArray {
        // The data always gets the fixed "QA," prefix inside ^FD.
        val command =
            "^FO$x,$y\r\n^BQ$orientation,$magnification,$size\r\n^FDQA,$data^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun printQuantity(
        quantity: Int,
        pauseCount: Int = 0,
        replicateCount: Int = 0,
        overridePause: Char = 'N'
    ): ByteArray {
        // Unlike print(), this does not close the label; printQuantity(3) gives "^PQ3,0,0,N".
        val command = "^PQ$quantity,$pauseCount,$replicateCount,$overridePause\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun printText(
        x: Int,
        y: Int,
        type: Int,
        orientation: Char,
        textWidth: Int,
        textHeight: Int,
        data: String,
        encoding: String = "GBK"
    ): ByteArray {
        // Maps 1..7 to font names, and any other type falls back to "0". Only type 7 ("@") also
        // appends a font file name to the ^A command.
        val name = when (type) {
            1 -> "A"
            2 -> "B"
            3 -> "C"
            4 -> "E"
            5 -> "F"
            6 -> "G"
            7 -> "@"
            else -> "0"
        }
        // ^CI14 is prepended on every call. ^A takes the height before the width, so textHeight
        // comes first.
        val command = "^CI14\r\n^FO$x,$y" +
            "^A$name$orientation,$textHeight,$textWidth" +
            (if (type == 7) ",E:SIMSUN.TTF" else "") +
            "^FD$data^FS\r\n"
        // The whole command, including its ASCII parts, is encoded with this charset (GBK by
        // default). Charset.forName throws for an unknown or unsupported name.
        val charset = Charset.forName(encoding)
        return command.toByteArray(charset)
    }

    fun printTextAdvanced(
        text: String,
        x: Int,
        y: Int,
        fontName: String = "0",
        fontSize: Int = 30,
        rotation: Int = 0,
        xMultiplier: Int = 1,
        yMultiplier: Int = 1
    ): ByteArray {
        val orientation = when (rotation) {
            90 -> 'R'
            180 -> 'I'
            270 -> 'B'
            else -> 'N'
        }

        // Height is yMultiplier * fontSize and width is fontSize * xMultiplier: fontSize 30 with
        // xMultiplier 2 gives "^A0N,30,60". Unlike printText, no ^CI line is sent and the text is
        // encoded as UTF-8.
        val command = "^FO$x,$y\r\n^A$fontName$orientation,${yMultiplier * fontSize},${fontSize * xMultiplier}\r\n^FD$text^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun readRFID(address: Int, length: Int, memory: Int): ByteArray {
        val command =
            "^RFR,H,$address,$length,$memory^FN1^FS\r\n^FH^HV1,,,^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun selfTest(): ByteArray {
        val command = "~WC\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setFieldOrientation(rotation: Char = 'N', justification: Char = 'L'): ByteArray {
        val command = "^FW$rotation,$justification\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setFieldOrigin(x: Int, y: Int): ByteArray {
        val command = "^FO$x,$y\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setImage(
        imageData: ByteArray,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        options: ImageOptions
    ): ByteArray {
        // Rounds each row up to whole bytes: width 100 gives 13 bytes per row, and height 50 then
        // gives totalBytes 650. imageData is not checked against totalBytes.
        val rowBytes = ((width + 7) / 8)
        val totalBytes = rowBytes * height

        return when (options.compression) {
            CompressionType.LZO -> {
                val compressed = LZOCompressor.compress(imageData)
                // The header carries both the uncompressed total and the compressed length. The
                // graphic is stored under a fixed name and recalled with ^XGR, so each LZO image
                // replaces the one before it.
                val start = "~DGR:XXXX.GRF,$totalBytes,$rowBytes,:LZO:${compressed.size},".toByteArray(Charsets.UTF_8)
                val end = "\r\n^FO$x,$y\r\n^XGR:XXXX.GRF\r\n".toByteArray(Charsets.UTF_8)
                ByteUtils.merge(start, compressed, end)
            }

            CompressionType.NONE -> {
                // The uncompressed bytes are placed inline after ^GFB, with totalBytes given twice
                // because data and field sizes are equal when nothing is compressed.
                val start = "^FO$x,$y\r\n^GFB,$totalBytes,$totalBytes,$rowBytes,".toByteArray(Charsets.UTF_8)
                val end = "\r\n^FS\r\n".toByteArray(Charsets.UTF_8)
                ByteUtils.merge(start, imageData, end)
            }
        }
    }

    fun setLabelHome(x: Int, y: Int): ByteArray {
        val command = "^LH$x,$y\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setLabelLength(length: Int): ByteArray {
        val command = "^LL$length\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setLabelShift(shift: Int): ByteArray {
        val command = "^LS$shift\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setPrintDarkness(darkness: Int): ByteArray {
        // Clamps the value to 0..30, so 45 sends "^MD30" and -3 sends "^MD0".
        val limited = darkness.coerceIn(0, 30)
        val command = "^MD$limited\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setPrintSpeed(speed: Int): ByteArray {
        // Clamps the value to 2..14, so a speed of 1 sends "^PR2".
        val limited = speed.coerceIn(2, 14)
        val command = "^PR$limited\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setPrintWidth(width: Int): ByteArray {
        val command = "^PW$width\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun setPrinterModel(model: String): ByteArray {
        val command = "^MM$model\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    // GS ( H header followed by the id as two little-endian 16-bit words
    fun setTaskId(id: Int): ByteArray {
        // The id is split into its low and high 16 bits: 0x12345 gives a low word of 0x2345 and a
        // high word of 0x0001. shr copies the sign bit, so a negative id yields a high word of
        // 0xFFFF.
        val idLow = ByteUtils.intTo2BytesLE(id)
        val idHigh = ByteUtils.intTo2BytesLE(id shr 16)
        return ByteUtils.merge(
            byteArrayOf(
                29,
                40,
                72,
                6,
                0,
                48,
                48
            ),
            idLow,
            idHigh
        )
    }

    fun setWiFiAPMode(config: WiFiConfig): ByteArray {
        val builder = StringBuilder()
        // ^WX appears both before and after the settings, bracketing them inside their own ^XA/^XZ
        // label.
        builder.append("^XA\r\n^WX\r\n")
        // AP mode sends the SSID with ^WPA and never sends encryption, gateway or subnet mask.
        builder.append("^WPA,${config.ssid}\r\n")

        if (config.password.isNotEmpty()) {
            builder.append("^WPK,${config.password}\r\n")
        }

        builder.append("^WPM,AP\r\n")

        if (config.dhcp) {
            builder.append("^WDH,Y\r\n")
        } else {
            builder.append("^WDH,N\r\n")
            builder.append("^WIP,${config.ipAddress}\r\n")
        }

        builder.append("^WX\r\n^XZ\r\n")
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    fun setWiFiSTAMode(config: WiFiConfig): ByteArray {
        val builder = StringBuilder()
        builder.append("^XA\r\n^WX\r\n")
        // STA mode sends the SSID with ^WSS and always sends ^WEN with the encryption value, even
        // when the password is empty.
        builder.append("^WSS,${config.ssid}\r\n")

        if (config.password.isNotEmpty()) {
            builder.append("^WPK,${config.password}\r\n")
        }

        builder.append("^WPM,STA\r\n")
        builder.append("^WEN,${config.encryption}\r\n")

        // With static addressing, all three address lines are sent, taken as given from the
        // config.
        if (config.dhcp) {
            builder.append("^WDH,Y\r\n")
        } else {
            builder.append("^WDH,N\r\n")
            builder.append("^WIP,${config.ipAddress}\r\n")
            builder.append("^WGW,${config.gateway}\r\n")
            builder.append("^WSM,${config.subnetMask}\r\n")
        }

        builder.append("^WX\r\n^XZ\r\n")
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    fun setWiFiTimeout(seconds: Int): ByteArray {
        // Carries its own ^XA/^XZ framing, like the other Wi-Fi commands.
        val command = "^XA\r\n^WTO,$seconds\r\n^XZ\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    fun start(): ByteArray {
        val command = "^XA\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    @Throws(IOException::class)
    fun writeRFID(address: Int, memory: Int, data: ByteArray): ByteArray {
        // The data is sent as hex with spaces removed, and the length field is data.size in bytes,
        // so 3 bytes become 6 hex digits with a length of 3.
        val hex = ByteUtils.bytesToHexString(data).replace(" ", "")
        val command =
            "^RFW,H,$address,${data.size},$memory^FD$hex^FS\r\n"
        return command.toByteArray(Charsets.UTF_8)
    }

    companion object {
        private const val END = "\r\n"
    }
}
