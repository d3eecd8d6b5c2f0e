package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiHotspotInfo
import com.printer.sdk.util.ByteUtils
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class CommonCommands(
    private val connection: PrinterConnection
) {
    companion object {
        private const val TIMEOUT = 2000L
        private const val WIFI_IP_LENGTH = 4
        private const val WIFI_SCAN_TOTAL_TIMEOUT = 15000L
        private const val WIFI_SCAN_READ_TIMEOUT = 500L
        private const val WIFI_SCAN_IDLE_TIMEOUT = 1200L
        private const val WIFI_SCAN_PREFIX = "WiFi_scan_ap:"
        private const val WIFI_SCAN_LINE_PREFIX = "AP="
        private const val WIFI_SCAN_MIN_FIELD_COUNT = 5
        private const val WIFI_TEXT_LENGTH = 32

        private val PAPER_TYPE_VALUES = mapOf(
            0 to PaperType.CONTINUOUS,
            2 to PaperType.LABEL,
            7 to PaperType.BLACK_MARK_FRONT_2INCH,
            8 to PaperType.BLACK_MARK_FRONT_3INCH,
            13 to PaperType.BLACK_MARK_BACK_2INCH,
            14 to PaperType.BLACK_MARK_BACK_3INCH
        )

        private val CMD_PREFIX_SETKEY = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x73.toByte(), 0x65.toByte(), 0x74.toByte(), 0x6B.toByte(), 0x65.toByte(), 0x79.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )

        private val CMD_PREFIX_GETKEY = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x67.toByte(), 0x65.toByte(), 0x74.toByte(), 0x6B.toByte(), 0x65.toByte(), 0x79.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )

        private val CMD_PREFIX_GETVAL = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x67.toByte(), 0x65.toByte(), 0x74.toByte(), 0x76.toByte(), 0x61.toByte(), 0x6C.toByte(), 0x20.toByte(), 0x22.toByte()
        )

        private val CMD_PREFIX_DO = byteArrayOf(
            0x1B.toByte(), 0x1C.toByte(), 0x26.toByte(), 0x20.toByte(), 0x56.toByte(), 0x31.toByte(), 0x20.toByte(),
            0x64.toByte(), 0x6F.toByte(), 0x20.toByte(), 0x22.toByte()
        )

        private val CMD_SUFFIX = byteArrayOf(
            0x22.toByte(), 0x0D.toByte(), 0x0A.toByte()
        )
    }

    private fun buildDoCommand(command: String): ByteArray {
        val cmdBytes = command.toByteArray()
        return ByteUtils.merge(CMD_PREFIX_DO, cmdBytes, CMD_SUFFIX)
    }

    /**
     * Encodes [value] as UTF-8 into a zero-padded array of [length] bytes,
     * truncating without splitting a multi-byte character.
     */
    private fun buildFixedLengthBytes(value: String, length: Int): ByteArray {
        val fixedBytes = ByteArray(length)
        val valueBytes = value.toByteArray()
        if (valueBytes.size <= length) {
            System.arraycopy(valueBytes, 0, fixedBytes, 0, valueBytes.size)
            return fixedBytes
        }
        var end = length
        // Only reached when valueBytes is longer than length, so index length is valid. Bytes of
        // the form 10xxxxxx continue a character, so stepping back over them puts the cut at a
        // character start. For "aé" with length 2 (61 C3 A9), index 2 is A9, end becomes 1, and
        // the result is 61 00.
        while (end > 0 && (valueBytes[end].toInt() and 0xC0) == 0x80) {
            end--
        }
        System.arraycopy(valueBytes, 0, fixedBytes, 0, end)
        return fixedBytes
    }

    private fun buildGetValCommand(key: String): ByteArray {
        val keyBytes = key.toByteArray()
        return ByteUtils.merge(CMD_PREFIX_GETVAL, keyBytes, CMD_SUFFIX)
    }

    private fun buildGetKeyCommand(keyLowByte: ByteArray, keyHighByte: Int, resultLength: Int): ByteArray {
        val highByte = byteArrayOf(keyHighByte.toByte())
        // The length goes out as a single byte holding the low 8 bits of resultLength.
        val lenByte = byteArrayOf(resultLength.toByte())
        return ByteUtils.merge(CMD_PREFIX_GETKEY, highByte, keyLowByte, lenByte)
    }

    private fun buildSetKeyCommand(keyLowByte: ByteArray, keyHighByte: Int, value: ByteArray): ByteArray {
        val highByte = byteArrayOf(keyHighByte.toByte())
        val lenByte = byteArrayOf(value.size.toByte())
        return ByteUtils.merge(CMD_PREFIX_SETKEY, highByte, keyLowByte, lenByte, value)
    }

    private fun bytesToIp(bytes: ByteArray): String {
        // Needs at least four bytes. Masking gives unsigned values, so 0xC0 becomes "192".
        return (0 until WIFI_IP_LENGTH).joinToString(".") { index ->
            (bytes[index].toInt() and 0xFF).toString()
        }
    }

    private fun ipToBytes(ip: String): ByteArray? {
        val parts = ip.trim().split(".")
        if (parts.size != WIFI_IP_LENGTH) {
            return null
        }

        val bytes = ByteArray(WIFI_IP_LENGTH)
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
        try {
            withTimeout(100) {
                // The buffer counts as empty only after a successful read with no data. Failed
                // reads keep the loop going until the 100 ms timeout.
                var readResult: Result<ByteArray> = connection.read(50)
                while (true) {
                    val result = readResult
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

    private fun isWifiScanComplete(data: ByteArray): Boolean {
        val text = decodeWifiText(data)
        val expectedCount = expectedHotspotCount(text)
        // With no count header, completion is never detected, so the idle or total timeout ends
        // the read.
        if (expectedCount <= 0) {
            return false
        }
        return parsedHotspotLineCount(text) >= expectedCount
    }

    private fun expectedHotspotCount(text: String): Int {
        for (rawLine in text.split("\n")) {
            val line = hotspotLine(rawLine) ?: continue

            val slashIndex = line.indexOf('/')
            val firstTabIndex = line.indexOf('\t')
            // Only the first AP= line with a '/' before its first tab is used. The count is the
            // text between them: "AP=x/3\t..." gives 3. A count that does not parse gives 0.
            if (slashIndex <= 0 || firstTabIndex <= slashIndex) {
                continue
            }

            return line.substring(slashIndex + 1, firstTabIndex).trim().toIntOrNull() ?: 0
        }
        return 0
    }

    private fun parsedHotspotLineCount(text: String): Int {
        return text.split("\n").count { rawLine ->
            val line = hotspotLine(rawLine) ?: return@count false
            line.split("\t").size >= WIFI_SCAN_MIN_FIELD_COUNT
        }
    }

    private fun hotspotLine(line: String): String? {
        val trimmed = line.trim()
        // Text before AP= on the same line is dropped, such as a leading WIFI_SCAN_PREFIX.
        val scanLineIndex = trimmed.indexOf(WIFI_SCAN_LINE_PREFIX)
        if (scanLineIndex < 0) {
            return null
        }
        return trimmed.substring(scanLineIndex)
    }

    private fun parseWifiHotspots(text: String): List<WifiHotspotInfo> {
        val normalText = if (text.startsWith(WIFI_SCAN_PREFIX)) {
            text.substring(WIFI_SCAN_PREFIX.length)
        } else {
            text
        }
        return normalText.split("\n").mapNotNull { rawLine ->
            val line = hotspotLine(rawLine) ?: return@mapNotNull null
            val fields = line.split("\t")
            // Lines with fewer than five tab-separated fields are skipped. Fields past the fifth
            // are ignored.
            if (fields.size < WIFI_SCAN_MIN_FIELD_COUNT) {
                null
            } else {
                WifiHotspotInfo(
                    ssid = fields[0].removePrefix(WIFI_SCAN_LINE_PREFIX).trim(),
                    bssid = fields[1].trim(),
                    rssi = fields[2].trim(),
                    channel = fields[3].trim(),
                    security = fields[4].replace("\r", "").replace("\n", "").trim()
                )
            }
        }
    }

    private fun decodeWifiText(data: ByteArray): String {
        // Strict UTF-8 is tried first, then strict GBK. Last comes UTF-8 that drops undecodable
        // bytes, which only fails on an internal error.
        val decoded = decodeText(data, Charsets.UTF_8, CodingErrorAction.REPORT)
            ?: decodeText(data, Charset.forName("GBK"), CodingErrorAction.REPORT)
            ?: decodeText(data, Charsets.UTF_8, CodingErrorAction.IGNORE)
            ?: ""
        // NUL padding is removed anywhere in the text. CR and LF are trimmed only at the ends.
        return decoded.replace("\u0000", "").trim('\r', '\n')
    }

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

    private fun otaStatusToErrorCode(status: Int): UXPErrorCode {
        // Any other status, including 0, maps to ResponseResolve.
        return when (status) {
            0x01 -> UXPErrorCode.OtaStatusLengthError
            0x02 -> UXPErrorCode.OtaStatusCrcError
            0x03 -> UXPErrorCode.OtaStatusTimeOut
            0x04 -> UXPErrorCode.OtaStatusWriteFail
            0x05 -> UXPErrorCode.OtaStatusFail
            else -> UXPErrorCode.ResponseResolve
        }
    }

    private suspend fun readWifiScanResponse(): ByteArray {
        val responseBytes = ByteArrayOutputStream()
        val start = System.currentTimeMillis()
        var lastDataAt = start

        // The loop stops when the expected number of hotspot lines has arrived, when no data has
        // come for WIFI_SCAN_IDLE_TIMEOUT after some data was received, or after
        // WIFI_SCAN_TOTAL_TIMEOUT. If no data ever arrives, it runs the full 15 s and returns an
        // empty array.
        while (System.currentTimeMillis() - start < WIFI_SCAN_TOTAL_TIMEOUT) {
            val result = connection.read(WIFI_SCAN_READ_TIMEOUT)
            // A failed read counts the same as an empty one.
            val data = (result as? Result.Success)?.data ?: byteArrayOf()
            if (data.isNotEmpty()) {
                responseBytes.write(data)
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
        // At most two attempts are made. Results other than ParseFail and Timeout are returned
        // after the first attempt.
        if (result !is OtaPacketResult.ParseFail && result !is OtaPacketResult.Timeout) {
            return result
        }
        return sendSingleOtaPacket(packet, offset)
    }

}
