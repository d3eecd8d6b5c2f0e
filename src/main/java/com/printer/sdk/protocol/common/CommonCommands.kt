/*
 * Turns printer settings, queries and actions into binary command frames and exchanges them over
 * one shared PrinterConnection. Queries write a get-key or get-value frame and take a single reply
 * within TIMEOUT. Setters and actions only write, so any reply they cause stays in the connection
 * until the next query's drain step discards it. The Wi-Fi scan keeps reading until the announced
 * hotspot count is reached or the line goes quiet, then decodes and splits the text. Font download
 * and OTA upgrade ask getPackLength for a chunk size, then send chunks that each carry offset,
 * length and CRC32 after a DO frame, check each chunk's reply and resend a chunk once.
 */
package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterLanguage
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiEncryption
import com.printer.sdk.model.WifiHotspotInfo
import com.printer.sdk.model.WifiMode
import com.printer.sdk.util.ByteUtils
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.math.min
import kotlinx.coroutines.withTimeout

/**
 * Common commands shared across different printer models: the printer's settings frames (GETKEY,
 * SETKEY, GETVAL and DO after the common prefix), font download and OTA upgrade.
 *
 * Each getter clears the read buffer, writes one get-key command and takes the next read as its
 * reply. Nothing matches a reply to its request, so calls on one connection should not overlap:
 * two calls interleaved on one connection could each read the other's reply.
 *
 * Each public command catches exceptions and returns them as a Result.Failure carrying a
 * command-specific UXPErrorCode, so callers only need to branch on the Result. Each setter builds
 * one set-key command and writes it over the shared connection, returning a Failure with its own
 * error code instead of throwing.
 */
class CommonCommands(
    private val connection: PrinterConnection
) {
    /**
     * Frame pieces, timeouts and key tables shared by every instance. The four prefixes below
     * share their first seven bytes and differ only in the tail that selects the frame kind.
     */
    companion object {
        /**
         * Milliseconds allowed for the single reply read in every query and for each OTA or font
         * packet reply.
         */
        private const val TIMEOUT = 2000L
        /**
         * Byte count of an IPv4 value, both in get-key replies and in the set-key values built by
         * ipToBytes.
         */
        private const val WIFI_IP_LENGTH = 4
        /**
         * Upper bound on the whole scan read loop. A read that is already waiting when this runs
         * out can push the total past it by up to WIFI_SCAN_READ_TIMEOUT.
         */
        private const val WIFI_SCAN_TOTAL_TIMEOUT = 15000L
        /**
         * Wait for one read inside the scan loop; short so the loop can re-check the total and
         * idle limits often.
         */
        private const val WIFI_SCAN_READ_TIMEOUT = 500L
        /**
         * Once some scan data has arrived, this much silence ends the read even if the announced
         * hotspot count was not reached.
         */
        private const val WIFI_SCAN_IDLE_TIMEOUT = 1200L
        /**
         * Text the scan reply may start with; parseWifiHotspots strips it only when it is at the
         * very start.
         */
        private const val WIFI_SCAN_PREFIX = "WiFi_scan_ap:"
        /**
         * Marker that makes a line count as a hotspot entry; hotspotLine cuts each line down to
         * start at this marker.
         */
        private const val WIFI_SCAN_LINE_PREFIX = "AP="
        /**
         * A hotspot line needs at least this many tab-separated fields (index, name, security,
         * encryption, signal) to be counted or parsed.
         */
        private const val WIFI_SCAN_MIN_FIELD_COUNT = 5
        /**
         * Fixed byte size of SSID and password values, both requested in get-key frames and padded
         * to in set-key frames.
         */
        private const val WIFI_TEXT_LENGTH = 32

        /**
         * Reverse of the when in setPaperType: maps the raw byte the printer reports to a
         * PaperType. Any byte not listed makes parsePaperTypeResponse return null. Both tables
         * must change together.
         */
        private val PAPER_TYPE_VALUES = mapOf(
            0 to PaperType.CONTINUOUS,
            2 to PaperType.LABEL,
            7 to PaperType.BLACK_MARK_FRONT_2INCH,
            8 to PaperType.BLACK_MARK_FRONT_3INCH,
            13 to PaperType.BLACK_MARK_BACK_2INCH,
            14 to PaperType.BLACK_MARK_BACK_3INCH
        )

        /**
         * Start of a set-key frame; buildSetKeyCommand appends level, key, length and value after
         * it. 15 bytes.
         */
        private val CMD_PREFIX_SETKEY = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x73.toByte(), 0x65.toByte(), 0x74.toByte(), 0x6B.toByte(), 0x65.toByte(), 0x79.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )

        /**
         * Start of a get-key frame; buildGetKeyCommand appends level, key and the wanted value
         * length. 15 bytes.
         */
        private val CMD_PREFIX_GETKEY = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x67.toByte(), 0x65.toByte(), 0x74.toByte(), 0x6B.toByte(), 0x65.toByte(), 0x79.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )

        /**
         * Start of a get-value frame; the text key follows. Its last byte equals the first byte of
         * CMD_SUFFIX, so the key is bracketed by the same byte on both sides.
         */
        private val CMD_PREFIX_GETVAL = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x67.toByte(), 0x65.toByte(), 0x74.toByte(), 0x76.toByte(), 0x61.toByte(), 0x6C.toByte(), 0x20.toByte(), 0x22.toByte()
        )

        /**
         * Start of a DO frame, 11 bytes. Like CMD_PREFIX_GETVAL, it ends with the byte that also
         * opens CMD_SUFFIX.
         */
        private val CMD_PREFIX_DO = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x64.toByte(), 0x6F.toByte(), 0x20.toByte(), 0x22.toByte()
        )

        /**
         * Closes GETVAL and DO frames. Get-key and set-key frames carry no suffix.
         */
        private val CMD_SUFFIX = byteArrayOf(
            0x22.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )

        // Response status codes
        private const val STATUS_SUCCESS = 0
        /**
         * Values 1 to 5 make sendSingleOtaPacket return StatusError, which otaUpgrade maps through
         * otaStatusToErrorCode. Any other non-zero status becomes ParseFail instead. For font
         * packets, every non-zero status is simply an error.
         */
        private const val STATUS_TIMEOUT = 1
        private const val STATUS_BUSY = 2
        private const val STATUS_DATA_ERROR = 3
        private const val STATUS_ADDRESS_ERROR = 4
        private const val STATUS_UPDATE_FILE_ERROR = 5

        /**
         * Custom key values
         */
        object SetKey {
            /**
             * Numeric keys for get-key and set-key frames. Each goes out as the two bytes
             * ByteUtils.intTo2BytesLE gives, right after the level byte.
             */
            const val SERIAL_NO = 0x0001
            const val PRINTER_MODEL = 0x0004
            const val SET_BLACK = 0x00cb
            const val PRINT_WIDTH = 0x00cc
            const val SET_BLACK_POSITION = 0x00ce
            const val RE_PRINT_SWITCH = 0x00ec
            const val LANGUAGE = 0x012c
            const val CHARACTER_SET = 0x012e
            const val CHINESE_TYPE = 0x012f
            const val VIETNAMESE_TRANSFORM = 0x0136
            const val ARABIC_TRANSFORM = 0x0130
            const val CODE_PAGE = 0x0142
            const val UTF8_INPUT_MODE = 0x01A2
            const val WIFI_MODE = 0x0078
            const val WIFI_PWD_REQUIRE = 0x0079
            const val WIFI_AP_SSID = 0x007a
            const val WIFI_AP_PASSWORD = 0x007b
            const val WIFI_AP_IP = 0x0080
            const val WIFI_STA_DHCP = 0x0082
            const val WIFI_STA_IP = 0x0081
            const val WIFI_STA_PASSWORD = 0x007d
            const val WIFI_STA_SSID = 0x007c
            const val WIFI_SWITCH = 0x0084
            const val ETHERNET_SWITCH = 0x0083
        }
        
        /**
         * Custom property key
         */
        object SetVal {
            /**
             * Text keys for GETVAL frames; the UTF-8 bytes are placed between CMD_PREFIX_GETVAL
             * and CMD_SUFFIX.
             */
            const val BAT_RATIO = "bat_ratio"
            const val SERIAL_NO = "serial_no"
            const val PRINTER_VERSION = "printer_version"
            const val WIFI_LINK = "wifi_link"
        }
        
        /**
         * Printer action command key name
         */
        object DoKey {
            /**
             * Action names placed in DO frames by buildDoCommand.
             */
            const val RESTART_WIFI = "restart_wifi"
            const val WIFI_SCAN = "wifi_scan"
            const val RESET_PRINTER = "reset_printer"
            const val UNLOCK_PARA = "unlock_para"
            const val OTA = ""
            const val FONT_DOWNLOAD = "font_download"
            const val ENTER_OTA = "enter_ota"
            const val SAVE_PARAM_ZONE = "save_param_zone"
        }
    }

    /**
     * Builds prefix + UTF-8 name + suffix. For example, "wifi_scan" (9 bytes) gives 11 + 9 + 3 =
     * 23 bytes. Font and OTA packets add their binary header after the suffix of this frame.
     */
    private fun buildDoCommand(command: String): ByteArray {
        val cmdBytes = command.toByteArray()
        return ByteUtils.merge(CMD_PREFIX_DO, cmdBytes, CMD_SUFFIX)
    }

    /**
     * Encodes [value] as UTF-8 into a zero-padded array of [length] bytes,
     * truncating without splitting a multi-byte character.
     */
    private fun buildFixedLengthBytes(value: String, length: Int): ByteArray {
        // Starts all zero, so any unused tail stays zero and decodeWifiText later removes those
        // NULs on the way back.
        val fixedBytes = ByteArray(length)
        val valueBytes = value.toByteArray()
        // Fits whole: the value is copied as is, and the rest of the array stays zero-filled. An
        // empty string gives all zeros.
        if (valueBytes.size <= length) {
            System.arraycopy(valueBytes, 0, fixedBytes, 0, valueBytes.size)
            return fixedBytes
        }
        // valueBytes[length] is the first byte that would not fit. If it is a UTF-8 continuation
        // byte (top bits 10), the character straddles the cut, so the end moves back to that
        // character's lead byte. With 31 ASCII chars then "é" (0xC3 0xA9) and length 32, index 32
        // holds 0xA9, so end drops to 31 and only the 31 ASCII bytes are kept.
        var end = length
        while (end > 0 && (valueBytes[end].toInt() and 0xC0) == 0x80) {
            end--
        }
        System.arraycopy(valueBytes, 0, fixedBytes, 0, end)
        return fixedBytes
    }

    /**
     * Same layout as buildDoCommand with the GETVAL prefix; "bat_ratio" gives 15 + 9 + 3 = 27
     * bytes.
     */
    private fun buildGetValCommand(key: String): ByteArray {
        val keyBytes = key.toByteArray()
        return ByteUtils.merge(CMD_PREFIX_GETVAL, keyBytes, CMD_SUFFIX)
    }

    /**
     * Frame order is prefix, level byte, two key bytes, then one byte for the value length wanted.
     * A 32-byte request yields a 19-byte frame. The level keeps only its low 8 bits.
     */
    private fun buildGetKeyCommand(key: ByteArray, level: Int, valueLength: Int): ByteArray {
        val highByte = byteArrayOf(level.toByte())
        // The length goes out as a single byte holding the low 8 bits of valueLength.
        val lenByte = byteArrayOf(valueLength.toByte())
        return ByteUtils.merge(CMD_PREFIX_GETKEY, highByte, key, lenByte)
    }

    /**
     * Frame order is prefix, level, key, one length byte taken from value.size, then the value. A
     * 32-byte SSID makes 15 + 1 + 2 + 1 + 32 = 51 bytes.
     */
    private fun buildSetKeyCommand(key: ByteArray, level: Int, value: ByteArray): ByteArray {
        val highByte = byteArrayOf(level.toByte())
        val lenByte = byteArrayOf(value.size.toByte())
        return ByteUtils.merge(CMD_PREFIX_SETKEY, highByte, key, lenByte, value)
    }

    /**
     * Reads only the first four bytes, each masked to 0..255, so a byte 0xC8 (signed -56) prints
     * as 200. Throws on fewer than four bytes, which is why callers check the reply size first.
     */
    private fun bytesToIp(bytes: ByteArray): String {
        return (0 until WIFI_IP_LENGTH).joinToString(".") { index ->
            (bytes[index].toInt() and 0xFF).toString()
        }
    }

    /**
     * Returns null, and so makes the setters reject the input, unless there are exactly four
     * dot-separated parts after trimming. "1.2.3" has three parts and gives null.
     */
    private fun ipToBytes(ip: String): ByteArray? {
        val parts = ip.trim().split(".")
        if (parts.size != WIFI_IP_LENGTH) {
            return null
        }

        val bytes = ByteArray(WIFI_IP_LENGTH)
        // Every part must parse as an integer in 0..255. "256" or "-1" or "x" returns null from
        // the whole function, not just the lambda. A part of 200 is stored as the signed byte -56,
        // and bytesToIp reverses this.
        parts.forEachIndexed { index, part ->
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) {
                return null
            }
            bytes[index] = value.toByte()
        }
        return bytes
    }

    /**
     * 清空读取缓冲区
     */
    private suspend fun clearReadBuffer() {
        // The timeout throws a cancellation exception when it runs out, and this catch swallows
        // it. Draining therefore never fails a query; it only costs up to 100 ms.
        try {
            // At most 100 ms in total, in 50 ms reads, so a connection that keeps returning
            // Failure cannot stall the query for long.
            withTimeout(100) {
                var readResult: Result<ByteArray> = connection.read(50)
                while (true) {
                    val result = readResult
                    // Only an empty successful read counts as a drained buffer. Data or a Failure
                    // means another read is tried until the 100 ms limit.
                    if (result is Result.Success && result.data.size == 0) {
                        break
                    }
                    readResult = connection.read(50)
                }
            }
        } catch (_: Exception) {
            // 读取缓冲区错误，忽略
        }
    }

    /**
     * Decodes the whole buffer so far and compares the count announced in the first usable hotspot
     * line with the number of complete hotspot lines. If no count can be read, the reply counts as
     * not complete, and the read loop then ends only through its idle or total limit.
     */
    private fun isWifiScanComplete(data: ByteArray): Boolean {
        val text = decodeWifiText(data)
        val expectedCount = expectedHotspotCount(text)
        if (expectedCount <= 0) {
            return false
        }
        return parsedHotspotLineCount(text) >= expectedCount
    }

    /**
     * Takes the number after the first '/' and before the first tab of the first hotspot line
     * shaped that way. "AP=1/3\tname…" has the slash at 4 and a tab at 6, giving 3.
     */
    private fun expectedHotspotCount(text: String): Int {
        for (rawLine in text.split("\n")) {
            val line = hotspotLine(rawLine) ?: continue

            val slashIndex = line.indexOf('/')
            val firstTabIndex = line.indexOf('\t')
            // Lines without a slash after position 0, or whose first tab comes before the slash,
            // are skipped, and the search moves to the next line.
            if (slashIndex <= 0 || firstTabIndex <= slashIndex) {
                continue
            }

            // A non-numeric count returns 0 at once and later lines are not tried, so the scan is
            // treated as incomplete.
            return line.substring(slashIndex + 1, firstTabIndex).trim().toIntOrNull() ?: 0
        }
        return 0
    }

    /**
     * Counts only lines that already have all five fields, so an entry cut off between two reads
     * does not yet count towards the expected total.
     */
    private fun parsedHotspotLineCount(text: String): Int {
        return text.split("\n").count { rawLine ->
            val line = hotspotLine(rawLine) ?: return@count false
            line.split("\t").size >= WIFI_SCAN_MIN_FIELD_COUNT
        }
    }

    /**
     * Drops anything before the marker on the line, so a first line like "WiFi_scan_ap:AP=1/3\t…"
     * still yields "AP=1/3\t…". A line without the marker gives null.
     */
    private fun hotspotLine(line: String): String? {
        val trimmed = line.trim()
        val scanLineIndex = trimmed.indexOf(WIFI_SCAN_LINE_PREFIX)
        if (scanLineIndex < 0) {
            return null
        }
        return trimmed.substring(scanLineIndex)
    }

    /**
     * Lines without the marker or with fewer than five fields are dropped, and fields past the
     * fifth are ignored. An empty list becomes ParseWifiScanResponseFail in getWifiHotspots.
     */
    private fun parseWifiHotspots(text: String): List<WifiHotspotInfo> {
        val normalText = if (text.startsWith(WIFI_SCAN_PREFIX)) {
            text.substring(WIFI_SCAN_PREFIX.length)
        } else {
            text
        }
        return normalText.split("\n").mapNotNull { rawLine ->
            val line = hotspotLine(rawLine) ?: return@mapNotNull null
            val fields = line.split("\t")
            if (fields.size < WIFI_SCAN_MIN_FIELD_COUNT) {
                null
            } else {
                // The index keeps the count suffix, so "AP=1/3" gives index "1/3". Carriage
                // returns left by line endings are stripped from the last field.
                WifiHotspotInfo(
                    index = fields[0].removePrefix(WIFI_SCAN_LINE_PREFIX).trim(),
                    name = fields[1].trim(),
                    security = fields[2].trim(),
                    encryption = fields[3].trim(),
                    signalStrength = fields[4].replace("\r", "").replace("\n", "").trim()
                )
            }
        }
    }

    /**
     * Strict UTF-8 is tried first, then strict GBK, then UTF-8 that drops bad bytes. "" is used
     * only if all three throw.
     */
    private fun decodeWifiText(data: ByteArray): String {
        val decoded = decodeText(data, Charsets.UTF_8, CodingErrorAction.REPORT)
            ?: decodeText(data, Charset.forName("GBK"), CodingErrorAction.REPORT)
            ?: decodeText(data, Charsets.UTF_8, CodingErrorAction.IGNORE)
            ?: ""
        // Removes every NUL, which clears the zero padding of 32-byte fields. For example, "abc"
        // followed by 29 zero bytes becomes "abc". Only CR and LF are trimmed from the ends;
        // spaces stay part of an SSID or password.
        return decoded.replace("\u0000", "").trim('\r', '\n')
    }

    /**
     * With REPORT, bad or unmappable bytes make decode throw, and the catch turns that into null
     * so the next charset is tried. With IGNORE, such bytes are dropped instead.
     */
    private fun decodeText(
        data: ByteArray,
        charset: Charset,
        malformedAction: CodingErrorAction
    ): String? {
        return try {
            charset.newDecoder()
                .onMalformedInput(malformedAction)
                .onUnmappableCharacter(malformedAction)
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gives each status from 1 to 5 its own error code. StatusError is only ever created with
     * those five values, so otaUpgrade never reaches the else branch.
     */
    private fun otaStatusToErrorCode(status: Int): UXPErrorCode {
        return when (status) {
            0x01 -> UXPErrorCode.OtaStatusLengthError
            0x02 -> UXPErrorCode.OtaStatusCrcError
            0x03 -> UXPErrorCode.OtaStatusTimeOut
            0x04 -> UXPErrorCode.OtaStatusWriteFail
            0x05 -> UXPErrorCode.OtaStatusFail
            else -> UXPErrorCode.ResponseResolve
        }
    }

    /**
     * Collects scan output across many reads, because the hotspot list can arrive in several
     * chunks over seconds. It returns an empty array if nothing arrived before
     * WIFI_SCAN_TOTAL_TIMEOUT.
     */
    private suspend fun readWifiScanResponse(): ByteArray {
        val responseBytes = ByteArrayOutputStream()
        val start = System.currentTimeMillis()
        var lastDataAt = start

        while (System.currentTimeMillis() - start < WIFI_SCAN_TOTAL_TIMEOUT) {
            val result = connection.read(WIFI_SCAN_READ_TIMEOUT)
            // A failed read is treated like a read that returned no data, so errors only end the
            // loop through the idle or total limits.
            val data = (result as? Result.Success)?.data ?: byteArrayOf()
            if (data.isNotEmpty()) {
                responseBytes.write(data)
                // Each chunk restarts the idle clock, and the full buffer is decoded again, so a
                // multi-byte character split across two chunks is whole again on the next check.
                lastDataAt = System.currentTimeMillis()
                if (isWifiScanComplete(responseBytes.toByteArray())) {
                    break
                }
            } else if (responseBytes.size() > 0 && System.currentTimeMillis() - lastDataAt >= WIFI_SCAN_IDLE_TIMEOUT) {
                break
            }
        }

        return responseBytes.toByteArray()
    }

    /**
     * Sends an OTA packet and retries it once when the reply could not be parsed or timed out.
     */
    private suspend fun sendOtaPacketWithRetry(packet: ByteArray, offset: Int): OtaPacketResult {
        val result = sendSingleOtaPacket(packet, offset)
        // Success, WriteFail and StatusError are final after one try. Only an unreadable or
        // missing reply is sent again, with the same offset, so the printer can answer the same
        // chunk a second time.
        if (result !is OtaPacketResult.ParseFail && result !is OtaPacketResult.Timeout) {
            return result
        }
        return sendSingleOtaPacket(packet, offset)
    }


    /**
     * Outcome of one font packet. Success always carries status 0 here; every other reply maps to
     * Error, and a missing reply or an exception maps to Timeout.
     */
    private sealed class PacketResult {
        data class Success(val status: Int) : PacketResult()
        object Timeout : PacketResult()
        object Error : PacketResult()
    }

    /**
     * Sends the packet at most twice and gives only a yes or no, so fontDownload cannot tell a
     * timeout from a bad status.
     */
    private suspend fun sendPacketWithRetry(packet: ByteArray): Boolean {
        val result = sendSinglePacket(packet)
        if (result is PacketResult.Success) return true
        val retryResult = sendSinglePacket(packet)
        return retryResult is PacketResult.Success
    }

    /**
     * Sends one OTA chunk and classifies the reply. The reply must repeat the chunk's offset, so a
     * late reply to an earlier chunk is rejected as ParseFail instead of being taken as this
     * chunk's result.
     */
    private suspend fun sendSingleOtaPacket(
        packet: ByteArray,
        offset: Int
    ): OtaPacketResult {
        return try {
            val writeResult = connection.write(packet)
            // A failed write returns WriteFail without reading, and otaUpgrade stops on it without
            // resending.
            if (writeResult is Result.Failure) return OtaPacketResult.WriteFail
            val readResult = connection.read(TIMEOUT)
            when (readResult) {
                is Result.Failure -> OtaPacketResult.Timeout
                is Result.Success -> {
                    val data = readResult.data
                    // The response echoes the packet offset in bytes 3..6 and the status in byte 7
                    if (data.size >= 8 && ByteUtils.bytesToInt4LE(data.copyOfRange(3, 7)) == offset) {
                        // The status byte is read unsigned. 0 is success, 1 to 5 are
                        // printer-reported errors, and any other value is treated as an unreadable
                        // reply, which gets one resend.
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
            // Any exception, including one thrown by ByteUtils, counts as a timeout, so it also
            // gets one resend.
            OtaPacketResult.Timeout
        }
    }

    /**
     * Same reply layout as the OTA packets: bytes 3..6 hold an offset and byte 7 holds a status. A
     * reply shorter than 8 bytes is an Error.
     */
    private suspend fun sendSinglePacket(
        packet: ByteArray,
        expectedOffsetBytes: Int? = null
    ): PacketResult {
        return try {
            connection.write(packet)
            val readResult = connection.read(TIMEOUT)
            when (readResult) {
                is Result.Failure -> PacketResult.Timeout
                is Result.Success -> {
                    val data = readResult.data
                    if (data.size >= 8) {
                        val configData = ByteUtils.bytesToInt4LE(data.copyOfRange(3, 7))
                        val errorCode = data[7].toInt() and 0xFF
                        // When an expected offset is given, a reply echoing another offset is an
                        // Error whatever its status. sendPacketWithRetry passes none, so font
                        // replies are judged by status alone.
                        if (expectedOffsetBytes != null && configData != expectedOffsetBytes) {
                            PacketResult.Error
                        } else {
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

    /**
     * Splits fontData into chunks of getPackLength bytes and sends each as a font_download DO
     * frame followed by a header. Chunks are sent in order, and one chunk must succeed before the
     * next is sent. Empty fontData sends nothing, never calls onProgress, and returns Success.
     */
    suspend fun fontDownload(
        fontData: ByteArray,
        onProgress: (Int) -> Unit
    ): Result<Unit> {
        return try {
            val packLengthResult = getPackLength()
            // A failure from getPackLength is returned as is, with its GetPackLengthFail code,
            // before any font data is sent.
            if (packLengthResult is Result.Failure) return packLengthResult
            val packLength = (packLengthResult as Result.Success).data

            val command = buildDoCommand(DoKey.FONT_DOWNLOAD)
            var offset = 0
            while (offset < fontData.size) {
                // With packLength 4096 and 10000 bytes, the chunks are 4096, 4096 and 1808 bytes.
                // A packLength of -1 gives a negative size here, and copyOfRange then throws, so
                // the call ends with FontDownloadFail.
                val segmentLength = minOf(packLength, fontData.size - offset)
                val segment = fontData.copyOfRange(offset, offset + segmentLength)
                val crc = ByteUtils.crc32(segment)

                // The header is offset, chunk length and the CRC32 of this chunk alone, each as 4
                // little-endian bytes, placed after the DO frame's suffix.
                val packet = ByteUtils.merge(
                    command,
                    ByteUtils.intTo4BytesLE(offset),
                    ByteUtils.intTo4BytesLE(segmentLength),
                    ByteUtils.intTo4BytesLE(crc),
                    segment
                )

                // A chunk that still fails after its one resend stops the download, and the
                // message names its offset. Chunks already sent are not undone.
                if (!sendPacketWithRetry(packet)) {
                    return Result.Failure(
                        PrinterError.CommunicationError(
                            "Font download: failed at offset $offset after retry",
                            errorCode = UXPErrorCode.FontDownloadRetryFail.value
                        )
                    )
                }

                offset += segmentLength
                // Whole percent after each chunk. For the 10000-byte example above, the calls are
                // 40, 81 and 100.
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

    /**
     * Reads the key as one byte. A write or read Failure is returned as it came, so only thrown
     * exceptions carry GetArabicTransformFail.
     */
    suspend fun getArabicTextTransform(): Result<Int> {
        return try {
            clearReadBuffer()
            // GET_KEY for key 0x0130, level 1, value_len 1
            val cmd = buildGetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.ARABIC_TRANSFORM), 1, 1)
            val writeResult = connection.write(cmd)
            if (writeResult is Result.Failure) return writeResult

            val readResult = connection.read(TIMEOUT)
            if (readResult is Result.Failure) return readResult

            val data = (readResult as Result.Success).data
            // The byte is read unsigned, so 0xFF gives 255, not -1. -1 is used only for an empty
            // reply.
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
        // Unlike get-key queries, this sends a text GETVAL request and parses the reply as decimal
        // text.
        return try {
            clearReadBuffer()
            val command = buildGetValCommand(SetVal.BAT_RATIO)
            // The read is chained to the write with flatMap, and map turns the reply bytes into
            // the number.
            connection.write(command).flatMap {
                connection.read(TIMEOUT).map { data ->
                    // Strip control characters before parsing the number
                    val response = String(data, Charsets.UTF_8)
                        .replace("\\p{C}".toRegex(), "")
                        .trim()
                    // For example, "85\r\n" plus a NUL becomes "85" and then 85 once control
                    // characters are removed. Text such as "85%" also yields 0, the same as a real
                    // reading of 0.
                    response.toIntOrNull() ?: 0
                }
            }
        } catch (e: Exception) {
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
        // Reads the one-byte ETHERNET_SWITCH key. An empty reply is a Failure here, not a default
        // value.
        return try {
            clearReadBuffer()
            val command = buildGetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.ETHERNET_SWITCH), 1, 1)
            connection.write(command).flatMap {
                connection.read(TIMEOUT).flatMap { data ->
                    if (data.isEmpty()) {
                        Result.Failure(PrinterError.CommunicationError(
                            "Failed to get Ethernet switch: empty response", null,
                            UXPErrorCode.GetEthernetSwitchFail.value))
                    } else {
                        // Any non-zero byte, including values above 0x7F that are negative when
                        // signed, reads as enabled.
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
        // Sends the literal text key "pack_length" rather than a SetVal constant. fontDownload and
        // otaUpgrade both call this before they send any chunk.
        return try {
            clearReadBuffer()
            val command = buildGetValCommand("pack_length")
            connection.write(command).flatMap {
                // A reply shorter than 4 bytes gives -1 instead of a Failure. otaUpgrade rejects
                // that through its check for values of 0 or less.
                connection.read(TIMEOUT).map { data ->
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
        // Reads the SET_BLACK_POSITION key, the same key setPaperType writes.
        return try {
            clearReadBuffer()
            val cmd = buildGetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.SET_BLACK_POSITION), 1, 1)
            connection.write(cmd).flatMap {
                connection.read(TIMEOUT).flatMap { data ->
                    if (data.isEmpty()) {
                        // An empty reply is reported as a timeout with PaperTypeReadTimeout, while
                        // an unknown byte gets ParsePaperTypeResponseFail.
                        Result.Failure(PrinterError.TimeoutError(
                            "Read paper type timed out", null,
                            UXPErrorCode.PaperTypeReadTimeout.value))
                    } else {
                        // For example, a reply of 0x0D maps to BLACK_MARK_BACK_2INCH through
                        // PAPER_TYPE_VALUES.
                        val paperType = parsePaperTypeResponse(data)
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


    /**
     * Asks for two bytes of the PRINT_WIDTH key, the same key and width setPrintWidth writes.
     */
    suspend fun getPrintWidth(): Result<Int> {
        return try {
            clearReadBuffer()
            // Key 204 holds the print width as a 2-byte little-endian value
            val key = ByteUtils.intTo2BytesLE(SetKey.PRINT_WIDTH)
            val command = buildGetKeyCommand(key, 1, 2)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(TIMEOUT)) {
                        is Result.Success -> {
                            val responseData = readResult.data
                            // Empty and one-byte replies get different error codes, so callers can
                            // tell no reply from a short one.
                            if (responseData.isEmpty()) {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get print width: empty response",
                                        errorCode = UXPErrorCode.GetPrintWidthEmptyFail.value
                                    )
                                )
                            } else if (responseData.size >= 2) {
                                // For example, the reply 0x80 0x02 reads as 0x0280, which is 640.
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
                    }
                }
                is Result.Failure -> writeResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get print width", e,
                    errorCode = UXPErrorCode.GetPrintWidthFail.value
                )
            )
        }
    }

    /**
     * The model string is read from a 32-byte value. Any write or read Failure is passed back
     * unchanged.
     */
    suspend fun getPrinterModel(): Result<String> {
        return try {
            clearReadBuffer()
            // Key 4 holds the model name, up to 32 bytes
            val key = ByteUtils.intTo2BytesLE(SetKey.PRINTER_MODEL)
            val command = buildGetKeyCommand(key, 1, 32)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(TIMEOUT)) {
                        is Result.Success -> {
                            // The bytes are decoded as UTF-8. Removing control characters also
                            // drops the NUL padding. An empty reply gives Success with an empty
                            // string, not a Failure.
                            val model = String(readResult.data)
                                .replace("\\p{C}".toRegex(), "")
                                .trim()
                            Result.Success(model)
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> writeResult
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

    /**
     * Version text is fetched with a GETVAL request, so its length is whatever the printer sends
     * back, not a fixed field.
     */
    suspend fun getPrinterVersion(): Result<String> {
        return try {
            clearReadBuffer()
            val command = buildGetValCommand(SetVal.PRINTER_VERSION)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(TIMEOUT)) {
                        is Result.Success -> {
                            // The same cleanup as the model string: NULs and other control
                            // characters go, and an empty reply gives "".
                            val version = String(readResult.data)
                                .replace("\\p{C}".toRegex(), "")
                                .trim()
                            Result.Success(version)
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> writeResult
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

    /**
     * Returns the raw byte, not a WifiMode. setWifiMode writes WifiMode.value to this key, so the
     * number can be compared with it.
     */
    suspend fun getPrinterWifiMode(): Result<Int> {
        return try {
            clearReadBuffer()
            // Key 120 holds the Wi-Fi mode as a single byte
            val key = ByteUtils.intTo2BytesLE(SetKey.WIFI_MODE)
            val command = buildGetKeyCommand(key, 1, 1)
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(TIMEOUT)) {
                        is Result.Success -> {
                            val responseData = readResult.data
                            // The byte is read unsigned; -1 stands only for an empty reply.
                            val mode = if (responseData.isEmpty()) -1 else responseData[0].toInt() and 0xFF
                            Result.Success(mode)
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> writeResult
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

    /**
     * Get the printer's serial number.
     *
     * Key: 0x0001, Level: 0x01, Value length: 32 bytes
     */
    suspend fun getSerialNumber(): Result<String> {
        return try {
            clearReadBuffer()
            // Uses named arguments, but it builds the same 19-byte get-key frame as the positional
            // calls.
            val getSerialCommand = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.SERIAL_NO),
                level = 0x01,
                valueLength = 32
            )

            when (val writeResult = connection.write(getSerialCommand)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(TIMEOUT)) {
                is Result.Success -> {
                    // An empty reply gives Success with "", not a Failure.
                    val rawSerial = String(readResult.data, Charsets.UTF_8)
                    // Remove all control characters, then trim surrounding whitespace
                    val cleaned = rawSerial.replace("\\p{C}".toRegex(), "").trim()
                    Result.Success(cleaned)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get serial number",
                    e,
                    UXPErrorCode.GetSerialNumberFail.value
                )
            )
        }
    }

    /**
     * Get UTF-8 input mode status (Key: 0x01A2, Level: 0x01, Value length: 1 byte).
     *
     * @return the first byte of the reply as an unsigned value, or -1 if the reply is empty.
     */
    suspend fun getUtf8InputMode(): Result<Int> {
        return try {
            clearReadBuffer()

            // A single byte is enough because setUtf8InputMode only ever writes 0 or 1.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.UTF8_INPUT_MODE),
                level = 0x01,
                valueLength = 1
            )

            when (val writeResult = connection.write(command)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(TIMEOUT)) {
                is Result.Success -> {
                    val value = if (readResult.data.isNotEmpty()) readResult.data[0].toInt() and 0xFF else -1
                    Result.Success(value)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get UTF-8 input mode",
                    e,
                    UXPErrorCode.GetUtf8InputModeFail.value
                )
            )
        }
    }

    /**
     * Get Vietnamese text transform status (Key: 0x0136, Level: 0x01, Value length: 1 byte).
     *
     * @return the first byte of the reply as an unsigned value, or -1 if the reply is empty.
     */
    suspend fun getVietnameseTextTransform(): Result<Int> {
        return try {
            clearReadBuffer()

            // The reply is the value setVietnameseTextTransform stores, which is clamped to 0..2
            // when written.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.VIETNAMESE_TRANSFORM),
                level = 0x01,
                valueLength = 1
            )

            when (val writeResult = connection.write(command)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(TIMEOUT)) {
                is Result.Success -> {
                    val value = if (readResult.data.isNotEmpty()) readResult.data[0].toInt() and 0xFF else -1
                    Result.Success(value)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get Vietnamese text transform",
                    e,
                    UXPErrorCode.GetVietnameseTransformFail.value
                )
            )
        }
    }

    /**
     * Get the printer's WiFi access point IP address.
     *
     * Key: 0x0080, Level: 0x01, Value length: 4 bytes
     */
    suspend fun getWifiApIp(): Result<String> {
        return try {
            clearReadBuffer()
            // Asks for exactly four bytes; bytesToIp then reads them as dotted decimal.
            val getIpCommand = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_IP),
                level = 0x01,
                valueLength = WIFI_IP_LENGTH
            )

            when (val writeResult = connection.write(getIpCommand)) {
                is Result.Failure -> return writeResult
                is Result.Success -> {}
            }

            when (val readResult = connection.read(TIMEOUT)) {
                is Result.Success -> {
                    // A reply shorter than four bytes is rejected before bytesToIp, which would
                    // otherwise throw an index error. Extra bytes beyond four are ignored.
                    if (readResult.data.size < WIFI_IP_LENGTH) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "Failed to get WiFi AP IP: insufficient data",
                                errorCode = UXPErrorCode.GetWifiApIpFail.value
                            )
                        )
                    }
                    val ipAddress = bytesToIp(readResult.data)
                    Result.Success(ipAddress)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi AP IP",
                    e,
                    UXPErrorCode.GetWifiApIpFail.value
                )
            )
        }
    }

    // ========== Wifi Commands ==========

    /**
     * Gets the WiFi AP Password.
     *   key 0x007B, level 1, value length 32
     * The response is decoded as text.
     *
     * @return Result containing the WiFi AP Password
     */
    suspend fun getWifiApPassword(): Result<String> {
        return try {
            clearReadBuffer()

            // Requests the full 32-byte field that setWifiApPassword writes zero-padded.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_PASSWORD),
                level = 1,
                valueLength = WIFI_TEXT_LENGTH
            )
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeout = TIMEOUT)) {
                is Result.Success -> {
                    val response = readResult.data
                    // An empty reply fails, but a reply of only padding decodes to "" and returns
                    // Success with an empty password.
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi AP password: empty response",
                                errorCode = UXPErrorCode.GetWifiApPasswordFail.value,
                            )
                        )
                    }

                    // This uses the same UTF-8, then GBK, then lenient decoding as the scan
                    // output, with NULs removed.
                    val password = decodeWifiText(response)
                    Result.Success(password)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi AP password",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiApPasswordFail.value,
                )
            )
        }
    }

    /**
     * Gets the WiFi AP SSID.
     *   key 0x007A, level 1, value length 32
     * The response is decoded as text.
     *
     * @return Result containing the WiFi AP SSID
     */
    suspend fun getWifiApSsid(): Result<String> {
        return try {
            clearReadBuffer()

            // Mirrors getWifiApPassword, but for the SSID key.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_SSID),
                level = 1,
                valueLength = WIFI_TEXT_LENGTH
            )
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeout = TIMEOUT)) {
                is Result.Success -> {
                    val response = readResult.data
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi AP SSID: empty response",
                                errorCode = UXPErrorCode.GetWifiApSsidFail.value,
                            )
                        )
                    }

                    // Trailing zero padding from the 32-byte field is removed during decoding, so
                    // a short SSID comes back without NULs.
                    val ssid = decodeWifiText(response)
                    Result.Success(ssid)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi AP SSID",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiApSsidFail.value,
                )
            )
        }
    }

    /**
     * Scans for wifi hotspots near the printer.
     *
     * Procedure:
     * 1) DO: "wifi_scan"
     * 2) read the scan response
     * 3) decode and parse it into hotspot entries
     *
     * @return Result containing a list of WiFi hotspot information
     */
    suspend fun getWifiHotspots(): Result<List<WifiHotspotInfo>> {
        // This can take up to about 15 seconds, because readWifiScanResponse waits for the whole
        // list. No other command should use the connection meanwhile, or its reply would be mixed
        // into the scan text.
        return try {
            clearReadBuffer()

            // Step 1: DO wifi_scan
            when (val result = connection.write(buildDoCommand(DoKey.WIFI_SCAN))) {
                is Result.Success -> {}
                is Result.Failure -> return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to send WiFi scan command",
                        errorCode = UXPErrorCode.WifiScanFail.value,
                    )
                )
            }

            // Wait for the scan response.
            val response = readWifiScanResponse()

            // An empty response means nothing arrived within WIFI_SCAN_TOTAL_TIMEOUT.
            if (response.isEmpty()) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to get WiFi hotspots: empty response",
                        errorCode = UXPErrorCode.WifiScanFail.value,
                    )
                )
            }

            // Decoding happens once more over the full buffer. Only complete lines with five
            // fields become hotspots, so entries cut off by the idle limit are dropped.
            val text = decodeWifiText(response)
            val hotspots = parseWifiHotspots(text)
            // Some text arrived but held no usable hotspot line; this gets a different code from
            // an empty reply.
            if (hotspots.isEmpty()) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        message = "Failed to parse WiFi scan response",
                        errorCode = UXPErrorCode.ParseWifiScanResponseFail.value,
                    )
                )
            }
            Result.Success(hotspots)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi hotspots",
                    e,
                    errorCode = UXPErrorCode.WifiScanFail.value,
                )
            )
        }
    }

    /**
     * Gets the WiFi STA DHCP status.
     *   key 0x0082, level 1, value length 1
     * The first response byte is the status; non-zero => DHCP, 0 => STATIC
     *
     * @return Result.Success(true) when DHCP is enabled, Result.Success(false) when STATIC,
     *         Result.Failure on error.
     */
    suspend fun getWifiStaDhcp(): Result<Boolean> {
        return try {
            clearReadBuffer()

            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_DHCP),
                level = 1,
                valueLength = 1
            )
            when (val result = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return result
            }

            // Read response
            when (val readResult = connection.read(timeout = TIMEOUT)) {
                is Result.Success -> {
                    val response = readResult.data
                    if (response.isEmpty()) {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                message = "Failed to get WiFi STA DHCP: empty response",
                                errorCode = UXPErrorCode.GetWifiStaDhcpFail.value,
                            )
                        )
                    }
                    // This compares the raw byte with zero, so every non-zero value means DHCP.
                    val isDhcp = response[0] != 0x00.toByte()
                    Result.Success(isDhcp)
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to get WiFi STA DHCP",
                    cause = e,
                    errorCode = UXPErrorCode.GetWifiStaDhcpFail.value,
                )
            )
        }
    }


    /**
     * Gets WiFi station (STA) encryption type.
     */
    suspend fun getWifiStaEncryption(): Result<WifiEncryption> {
        return try {
            clearReadBuffer()

            // The encryption type is read from WIFI_PWD_REQUIRE, the same key that
            // setWifiStaEncryption writes.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_PWD_REQUIRE),
                level = 0x01,
                valueLength = 0x01
            )

            // Nothing is read unless the write succeeded. A write Failure is returned
            // as it is.
            when (val result = connection.write(command)) {
                is Result.Success -> {
                    // A single read with a 2000 ms limit. A read Failure is passed back
                    // unchanged.
                    when (val readResult = connection.read(timeout = TIMEOUT)) {
                        is Result.Success -> {
                            val response = readResult.data
                            if (response.isNotEmpty()) {
                                // The byte is read unsigned before lookup. fromValue returning
                                // null for an unknown byte becomes a parse Failure, not an
                                // exception.
                                val encryption = WifiEncryption.fromValue(response[0].toInt() and 0xFF)
                                if (encryption != null) {
                                    Result.Success(encryption)
                                } else {
                                    Result.Failure(
                                        PrinterError.CommunicationError(
                                            "Failed to parse WiFi STA encryption response",
                                            errorCode = UXPErrorCode.ParseWifiEncryptionResponseFail.value
                                        )
                                    )
                                }
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA encryption: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaEncryptionFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA encryption",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaEncryptionFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) IP address.
     */
    suspend fun getWifiStaIp(): Result<String> {
        return try {
            clearReadBuffer()
            // This mirrors getWifiApIp, but for the station key. The reply check sits inline here
            // instead of using an early return.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_IP),
                level = 0x01,
                valueLength = 0x04
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeout = TIMEOUT)) {
                        is Result.Success -> {
                            val response = readResult.data
                            // Only the first four bytes are used. Shorter replies fail before
                            // bytesToIp.
                            if (response.size >= WIFI_IP_LENGTH) {
                                val ipAddress = bytesToIp(response)
                                Result.Success(ipAddress)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA IP: insufficient data",
                                        errorCode = UXPErrorCode.GetWifiStaIpFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA IP",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaIpFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) password.
     */
    suspend fun getWifiStaPassword(): Result<String> {
        return try {
            clearReadBuffer()
            // Requests the full 32-byte field that setWifiStaPassword writes.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_PASSWORD),
                level = 0x01,
                valueLength = WIFI_TEXT_LENGTH
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeout = TIMEOUT)) {
                        is Result.Success -> {
                            val response = readResult.data
                            if (response.isNotEmpty()) {
                                // A reply of only padding decodes to "" and is still a Success.
                                val password = decodeWifiText(response)
                                Result.Success(password)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA password: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaPasswordFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA password",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaPasswordFail.value
                )
            )
        }
    }
    
    /**
     * Gets WiFi station (STA) SSID.
     */
    suspend fun getWifiStaSsid(): Result<String> {
        return try {
            clearReadBuffer()
            // Requests the 32-byte station SSID field written by setWifiStaSsid.
            val command = buildGetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_SSID),
                level = 0x01,
                valueLength = WIFI_TEXT_LENGTH
            )

            when (val result = connection.write(command)) {
                is Result.Success -> {
                    when (val readResult = connection.read(timeout = TIMEOUT)) {
                        is Result.Success -> {
                            val response = readResult.data
                            if (response.isNotEmpty()) {
                                // This uses the same decoding as the AP SSID, so GBK-encoded names
                                // are also read.
                                val ssid = decodeWifiText(response)
                                Result.Success(ssid)
                            } else {
                                Result.Failure(
                                    PrinterError.CommunicationError(
                                        "Failed to get WiFi STA SSID: empty response",
                                        errorCode = UXPErrorCode.GetWifiStaSsidFail.value
                                    )
                                )
                            }
                        }
                        is Result.Failure -> readResult
                    }
                }
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi STA SSID",
                    e,
                    errorCode = UXPErrorCode.GetWifiStaSsidFail.value
                )
            )
        }
    }
    

    // ========================================
    // Wifi Switch
    // ========================================

    /**
     * Get WiFi switch state
     * Sends a get_key command for key 0x84 and reads a one-byte value
     * @return Result<Boolean> true if the returned value is non-zero
     */
    suspend fun getWifiSwitch(): Result<Boolean> {
        // Reads the one-byte WIFI_SWITCH key. An empty reply is a Failure rather than a default
        // state.
        return try {
            clearReadBuffer()
            
            // Key 0x84 as 2 bytes little-endian, level 1, value length 1
            val keyBytes = ByteUtils.intTo2BytesLE(SetKey.WIFI_SWITCH)  // Little-endian (lsb first)
            val command = buildGetKeyCommand(keyBytes, level = 1, valueLength = 1)
            
            when (val writeResult = connection.write(command)) {
                is Result.Success -> {}
                is Result.Failure -> return writeResult
            }
            
            when (val readResult = connection.read(TIMEOUT)) {
                is Result.Success -> {
                    val data = readResult.data
                    if (data.isEmpty()) {
                        Result.Failure(
                            PrinterError.CommunicationError(
                                "Failed to get WiFi switch: empty response",
                                errorCode = UXPErrorCode.GetWifiSwitchFail.value
                            )
                        )
                    } else {
                        // The first byte holds the switch value; non-zero means on
                        val wifiSwitch = data[0].toInt() != 0
                        Result.Success(wifiSwitch)
                    }
                }
                is Result.Failure -> readResult
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to get WiFi switch",
                    e,
                    errorCode = UXPErrorCode.GetWifiSwitchFail.value
                )
            )
        }
    }

    // ========================================
    // OTA Upgrade
    // ========================================

    /**
     * Upgrade OTA firmware
     * Sends a DO command to enter OTA mode, then uploads the firmware in chunks via the OTA command
     * @param firmwareData Firmware data to upload
     * @param progressBlock Progress callback (percent)
     * @return Result<UXPErrorCode> Success or error code
     */
    suspend fun otaUpgrade(
        firmwareData: ByteArray,
        progressBlock: (Int) -> Unit
    ): Result<UXPErrorCode> {
        // Order matters: the enter-OTA frame goes first, then getPackLength, then the chunks.
        // Chunks are sent strictly in order, and each must succeed before the next. The first
        // chunk that cannot be delivered stops the upgrade; chunks already sent are not undone.
        return try {
            // Empty firmware is rejected before anything is written, so the printer is never put
            // into OTA mode for nothing.
            if (firmwareData.isEmpty()) {
                return Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Firmware data is empty",
                        errorCode = UXPErrorCode.FirmwareDataEmpty.value
                    )
                )
            }

            // Step 1: Send DO command to enter OTA mode
            val enterCommand = buildDoCommand(DoKey.ENTER_OTA)
            // No reply to the enter frame is read here. getPackLength drains the read buffer
            // first, so any such reply is discarded.
            when (val writeResult = connection.write(enterCommand)) {
                is Result.Success -> {}
                is Result.Failure -> {
                    return Result.Failure(
                        PrinterError.CommunicationError(
                            "Failed to enter OTA mode",
                            errorCode = UXPErrorCode.OtaWriteFail.value
                        )
                    )
                }
            }

            // Step 2: Get OTA max package size
            val packLengthResult = getPackLength()
            // The original failure is replaced, so the caller sees OtaGetMaxPackageSize and not
            // GetPackLengthFail.
            if (packLengthResult is Result.Failure) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to get OTA max package size",
                        errorCode = UXPErrorCode.OtaGetMaxPackageSize.value
                    )
                )
            }
            val maxPackageSize = (packLengthResult as Result.Success).data
            // A -1 from a short pack_length reply, or 0, stops here before the loop.
            if (maxPackageSize <= 0) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "Failed to get OTA max package size",
                        errorCode = UXPErrorCode.OtaGetMaxPackageSize.value
                    )
                )
            }

            // Step 3: Upload firmware data in chunks
            // OTA packet format: ota command + offset(4) + length(4) + crc32(4) + data
            val command = buildDoCommand("ota")
            
            // The offset moves forward only on Success, so after a break it still names the chunk
            // that failed.
            var offset = 0
            val totalSize = firmwareData.size
            
            // The loop also ends normally when the offset reaches totalSize, so this flag is the
            // only way to tell a timeout break from a finished upload.
            var timedOutDuringUpload = false

            while (offset < totalSize) {
                // With 5000 bytes and a maximum of 2048, the chunks are 2048, 2048 and 904 bytes
                // at offsets 0, 2048 and 4096.
                val currentPackSize = min(maxPackageSize, totalSize - offset)
                val packageData = firmwareData.copyOfRange(offset, offset + currentPackSize)
                
                // Calculate CRC32 for this package
                val crc = ByteUtils.crc32(packageData)
                
                // Build OTA packet
                val otaPacket = ByteUtils.merge(
                    command,
                    ByteUtils.intTo4BytesLE(offset),          // offset: 4 bytes little-endian
                    ByteUtils.intTo4BytesLE(currentPackSize), // length: 4 bytes little-endian
                    ByteUtils.intTo4BytesLE(crc),             // crc: 4 bytes little-endian
                    packageData                               // data
                )
                
                // Send packet, retrying as needed
                val sendResult = sendOtaPacketWithRetry(otaPacket, offset)
                
                // sendOtaPacketWithRetry has already resent the chunk once for Timeout and
                // ParseFail, so each branch here is final.
                when (sendResult) {
                    is OtaPacketResult.Success -> {
                        offset += currentPackSize
                        // Whole percent of bytes confirmed. The 5000-byte example reports 40, 81
                        // and 100.
                        val percent = (offset * 100) / totalSize
                        progressBlock(percent)
                    }
                    is OtaPacketResult.Timeout -> {
                        // A timeout leaves the loop, and the failure is built after it. The other
                        // errors return from inside the when.
                        timedOutDuringUpload = true
                        break
                    }
                    is OtaPacketResult.ParseFail -> {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA response parse failed at offset $offset",
                                errorCode = UXPErrorCode.ResponseResolve.value
                            )
                        )
                    }
                    is OtaPacketResult.WriteFail -> {
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA packet write failed at offset $offset",
                                errorCode = UXPErrorCode.OtaWriteFail.value
                            )
                        )
                    }
                    is OtaPacketResult.StatusError -> {
                        // The printer's status byte from 1 to 5 picks the error code, and the raw
                        // status is kept in the message.
                        val errorCode = otaStatusToErrorCode(sendResult.status)
                        return Result.Failure(
                            PrinterError.CommunicationError(
                                "OTA packet failed with status ${sendResult.status}",
                                errorCode = errorCode.value
                            )
                        )
                    }
                }
            }

            // This is reached only through the break; its message names the offset of the chunk
            // that timed out twice.
            if (timedOutDuringUpload) {
                return Result.Failure(
                    PrinterError.CommunicationError(
                        "OTA packet timeout at offset $offset after retry",
                        errorCode = UXPErrorCode.OtaRetryTooMuch.value
                    )
                )
            }

            Result.Success(UXPErrorCode.Success)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to upgrade OTA firmware",
                    e,
                    errorCode = UXPErrorCode.UnknownError.value
                )
            )
        }
    }

    /**
     * Parse paper type from response
     */
    internal fun parsePaperTypeResponse(data: ByteArray): PaperType? {
        // An empty reply gives null, and getPaperType turns that into a parse Failure.
        if (data.isEmpty()) return null
        
        // The paper type value is the last byte
        val paperTypeValue = data.last().toInt() and 0xFF
        // Only the last byte is used, so a longer reply still works if its final byte holds the
        // type. A byte not in PAPER_TYPE_VALUES gives null.
        return PAPER_TYPE_VALUES[paperTypeValue]
    }

    /**
     * This only writes the DO frame; the write's own Result is returned, and no reply is awaited.
     */
    suspend fun resetPrinter(): Result<Unit> {
        return try {
            val command = buildDoCommand(DoKey.RESET_PRINTER)
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to reset printer", e, errorCode = UXPErrorCode.ResetPrinterFail.value))
        }
    }

    /**
     * Like resetPrinter, this writes one DO frame and returns the write Result without reading
     * anything.
     */
    suspend fun restartWiFi(): Result<Unit> {
        return try {
            val command = buildDoCommand(DoKey.RESTART_WIFI)
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to restart WiFi", e, errorCode = UXPErrorCode.RestartWifiFail.value))
        }
    }

    /**
     * It sends save_param_zone and returns only the write Result. Nothing here confirms the save.
     */
    suspend fun saveParameters(): Result<Unit> {
        return try {
            val command = buildDoCommand(DoKey.SAVE_PARAM_ZONE)
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to save parameters", e, errorCode = UXPErrorCode.SaveParametersFail.value))
        }
    }

    // ======================== Paper Settings ========================
    
    /**
     * Set paper type
     * @param paperType Paper type
     */
    suspend fun setPaperType(paperType: PaperType): Result<Unit> {
        // The when has no else branch, so a new PaperType constant will not compile until it gets
        // a number here. PAPER_TYPE_VALUES then needs the reverse entry.
        return try {
            val value = when (paperType) {
                PaperType.CONTINUOUS -> 0
                PaperType.LABEL -> 2
                PaperType.BLACK_MARK_FRONT_2INCH -> 7
                PaperType.BLACK_MARK_FRONT_3INCH -> 8
                PaperType.BLACK_MARK_BACK_2INCH -> 13
                PaperType.BLACK_MARK_BACK_3INCH -> 14
            }
            // The one-byte value goes to SET_BLACK_POSITION, which getPaperType reads back.
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.SET_BLACK_POSITION),
                1,
                byteArrayOf(value.toByte())
            )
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
        // Density is clamped before sending, so 20 becomes 15 and -3 becomes 0. It is written to
        // the SET_BLACK key.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.SET_BLACK),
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
        // The width is sent as a 2-byte value, matching the two bytes getPrintWidth asks for, so
        // 640 goes out as 0x80 0x02.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.PRINT_WIDTH),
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
        // Sends 1 for enabled and 0 for disabled; getEthernetSwitch treats any non-zero byte as
        // enabled.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.ETHERNET_SWITCH),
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
        // Only the low 8 bits are kept, so 300 is sent as 44. Every CharacterSet value from 0 to
        // 15 fits unchanged.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.CHARACTER_SET),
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
        // Like setCharacterSet, this sends one byte, so values above 255 wrap. Every CodePage
        // value listed is below 128.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.CODE_PAGE),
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
        // The mode is clamped to 0..3, so 7 is sent as 3.
        return try {
            val command = buildSetKeyCommand(
                ByteUtils.intTo2BytesLE(SetKey.ARABIC_TRANSFORM),
                1,
                byteArrayOf(mode.coerceIn(0, 3).toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(PrinterError.CommunicationError("Failed to set Arabic text transform", e, UXPErrorCode.SetArabicTransformFail.value))
        }
    }

    suspend fun setWifiApSsid(ssid: String): Result<Unit> {
        return try {
            // The SSID is always sent as exactly 32 bytes: shorter names are zero-padded, and
            // longer ones are cut at a whole UTF-8 character.
            val ssidValue = buildFixedLengthBytes(ssid, WIFI_TEXT_LENGTH)
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_SSID), 0x01, ssidValue)
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP SSID", e,
                    UXPErrorCode.SetWifiApSsidFail.value
                )
            )
        }
    }

    suspend fun setWifiApPassword(password: String): Result<Unit> {
        return try {
            // Same fixed 32-byte layout as the SSID, so getWifiApPassword reads the padded field
            // back.
            val passwordValue = buildFixedLengthBytes(password, WIFI_TEXT_LENGTH)
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_PASSWORD), 0x01, passwordValue)
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP password", e,
                    UXPErrorCode.SetWifiApPasswordFail.value
                )
            )
        }
    }

    suspend fun setWifiApIp(ip: String): Result<Unit> {
        // Validation runs before the try, so a malformed address sends nothing and returns
        // InvalidParameterError instead of a communication error.
        val ipBytes = ipToBytes(ip) ?: return Result.Failure(
            PrinterError.InvalidParameterError(
                "Invalid WiFi AP IP address: $ip",
                errorCode = UXPErrorCode.InvalidWifiIpAddress.value
            )
        )
        return try {
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.WIFI_AP_IP), 0x01, ipBytes)
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi AP IP", e,
                    UXPErrorCode.SetWifiApIpFail.value
                )
            )
        }
    }

    suspend fun setUtf8InputMode(mode: Int): Result<Unit> {
        return try {
            // Any non-zero request above 1 becomes 1, and negatives become 0.
            val modeValue = mode.coerceIn(0, 1).toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.UTF8_INPUT_MODE), 0x01, byteArrayOf(modeValue))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set UTF-8 input mode", e,
                    UXPErrorCode.SetUtf8InputModeFail.value
                )
            )
        }
    }

    suspend fun setVietnameseTextTransform(mode: Int): Result<Unit> {
        return try {
            // The mode is clamped to 0..2, so 5 is sent as 2.
            val modeValue = mode.coerceIn(0, 2).toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.VIETNAMESE_TRANSFORM), 0x01, byteArrayOf(modeValue))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set Vietnamese text transform", e,
                    UXPErrorCode.SetVietnameseTransformFail.value
                )
            )
        }
    }

    suspend fun setReprintSwitch(enabled: Boolean): Result<Unit> {
        return try {
            // Sends 1 or 0 to RE_PRINT_SWITCH. No getter for this key appears here.
            val value = if (enabled) 0x01.toByte() else 0x00.toByte()
            val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.RE_PRINT_SWITCH), 0x01, byteArrayOf(value))
            connection.write(cmd)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set reprint switch", e,
                    UXPErrorCode.SetReprintSwitchFail.value
                )
            )
        }
    }

    suspend fun setPrinterLanguage(language: PrinterLanguage): Result<Unit> {
        return try {
            // The when has no else branch, so a new PrinterLanguage constant must be handled here
            // before this compiles.
            when (language) {
                PrinterLanguage.ENGLISH -> {
                    // English writes only LANGUAGE = 0 and leaves CHINESE_TYPE unchanged.
                    val cmd = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.LANGUAGE), 0x01, byteArrayOf(0x00))
                    connection.write(cmd)
                }
                PrinterLanguage.CHINESE_SIMPLIFIED -> {
                    val cmd1 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.LANGUAGE), 0x01, byteArrayOf(0x01))
                    val result1 = connection.write(cmd1)
                    // CHINESE_TYPE is written only after LANGUAGE was written. If this second
                    // write fails, LANGUAGE is already set to 1, and the second write's Failure is
                    // what the caller sees.
                    if (result1 is Result.Success) {
                        val cmd2 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.CHINESE_TYPE), 0x01, byteArrayOf(0x00))
                        connection.write(cmd2)
                    } else {
                        result1
                    }
                }
                PrinterLanguage.CHINESE_TRADITIONAL -> {
                    val cmd1 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.LANGUAGE), 0x01, byteArrayOf(0x01))
                    val result1 = connection.write(cmd1)
                    if (result1 is Result.Success) {
                        // Traditional Chinese differs from simplified only in this second value, 1
                        // instead of 0.
                        val cmd2 = buildSetKeyCommand(ByteUtils.intTo2BytesLE(SetKey.CHINESE_TYPE), 0x01, byteArrayOf(0x01))
                        connection.write(cmd2)
                    } else {
                        result1
                    }
                }
            }
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set printer language", e,
                    UXPErrorCode.SetPrinterLanguageFail.value
                )
            )
        }
    }


    
    // MARK: - WiFi Settings
    
    /**
     * Set WiFi mode
     */
    suspend fun setWifiMode(mode: WifiMode): Result<Unit> {
        return try {
            // WifiMode.value is sent as one byte; getPrinterWifiMode returns the same raw number.
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_MODE),
                level = 0x01,
                value = byteArrayOf(mode.value.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi mode",
                    e,
                    errorCode = UXPErrorCode.SetWifiModeFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA DHCP
     */
    suspend fun setWifiStaDhcp(enabled: Boolean): Result<Unit> {
        return try {
            // Sends 1 for DHCP and 0 for static, and getWifiStaDhcp reads any non-zero byte as
            // DHCP.
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_DHCP),
                level = 0x01,
                value = byteArrayOf(if (enabled) 0x01 else 0x00)
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaDhcpFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA encryption
     */
    suspend fun setWifiStaEncryption(encryption: WifiEncryption): Result<Unit> {
        return try {
            // The value goes to WIFI_PWD_REQUIRE, and getWifiStaEncryption turns it back into a
            // WifiEncryption through fromValue.
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_PWD_REQUIRE),
                level = 0x01,
                value = byteArrayOf(encryption.value.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA encryption",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaEncryptionFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA IP
     */
    suspend fun setWifiStaIp(ip: String): Result<Unit> {
        // As in setWifiApIp, a malformed address is rejected before anything is written.
        val ipBytes = ipToBytes(ip)
        if (ipBytes == null) {
            return Result.Failure(
                PrinterError.InvalidParameterError(
                    "Invalid WiFi STA IP address: $ip",
                    errorCode = UXPErrorCode.InvalidWifiIpAddress.value
                )
            )
        }
        
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_IP),
                level = 0x01,
                value = ipBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaIpFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA password
     */
    suspend fun setWifiStaPassword(password: String): Result<Unit> {
        return try {
            // Padded or cut to 32 bytes in the same way as the AP password.
            val paramBytes = buildFixedLengthBytes(password, WIFI_TEXT_LENGTH)
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_PASSWORD),
                level = 0x01,
                value = paramBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA password",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaPasswordFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA SSID
     */
    suspend fun setWifiStaSsid(ssid: String): Result<Unit> {
        return try {
            // The station SSID is also sent as a 32-byte zero-padded field.
            val paramBytes = buildFixedLengthBytes(ssid, WIFI_TEXT_LENGTH)
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_SSID),
                level = 0x01,
                value = paramBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA SSID",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaSsidFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi switch
     */
    suspend fun setWifiSwitch(enabled: Boolean): Result<Unit> {
        return try {
            // Sends 1 or 0; getWifiSwitch reads any non-zero byte back as on.
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_SWITCH),
                level = 0x01,
                value = byteArrayOf(if (enabled) 0x01 else 0x00)
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi switch",
                    e,
                    errorCode = UXPErrorCode.SetWifiSwitchFail.value
                )
            )
        }
    }
    
    // MARK: - Private Helpers
    
    
    private sealed class OtaPacketResult {
        /**
         * Success is only created with status 0. StatusError is only created with statuses 1 to 5,
         * which otaStatusToErrorCode maps.
         */
        class Success(val status: Int) : OtaPacketResult()
        class StatusError(val status: Int) : OtaPacketResult()
        object WriteFail : OtaPacketResult()
        object ParseFail : OtaPacketResult()
        object Timeout : OtaPacketResult()
    }
    
    
    /**
     * Code page type settings
     */
    enum class CodePage(val value: Int) {
        /**
         * Each value is the raw number sent as one byte. setCodePage takes a plain Int, so a
         * caller passes value from here.
         */
        PC437(0),
        KATAKANA(1),
        PC850(2),
        PC860(3),
        PC863(4),
        PC865(5),
        PC857(13),
        PC737(14),
        ISO8859_7(15),
        WPC1252(16),
        PC866(17),
        PC852(18),
        PC858(19),
        KU42(20),
        TIS11(21),
        TIS18(26),
        PC720(32),
        WPC775(33),
        PC855(33),
        PC862(36),
        PC864(37),
        ISO8859_2(39),
        ISO8859_15(40),
        WPC1250(45),
        WPC1251(46),
        WPC1253(47),
        WPC1254(48),
        WPC1255(49),
        WPC1256(50),
        WPC1257(51),
        WPC1258(52),
        MIK(54),
        CP755(55),
        IRAN(56),
        IRAN_II(57),
        LATVIAN(58),
        ISO_8859_1(59),
        ISO_8859_3(60),
        ISO_8859_4(61),
        ISO_8859_5(62),
        ISO_8859_6(63),
        ISO_8859_8(64),
        ISO_8859_9(65),
        PC856(66),
        ABICOIM(67),
        KHEMR(0)
    }
    
    /**
     * International character set settings
     */
    enum class CharacterSet(val value: Int) {
        /**
         * Values 0 to 15 fit in the single byte setCharacterSet sends, so none of them wraps.
         */
        USA(0),
        FRANCE(1),
        GERMANY(2),
        UK(3),
        DENMARK_I(4),
        SWEDEN(5),
        ITALY(6),
        SPAIN_I(7),
        JAPAN(8),
        NORWAY(9),
        DENMARK_II(10),
        SPAIN_II(11),
        LATIN_AMERICA(12),
        KOREA(13),
        SLOVENIA_CROATIA(14),
        CHINA(15)
    }
}
