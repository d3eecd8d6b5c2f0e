/*
 * Checks the key-value frames of PrinterSDK's common printer over WiFi and Bluetooth links to a
 * PrinterStandIn. Each test queues replies on standIn before a call, and the printer consumes them
 * in call order. The test then compares everything standIn received with frames built by frame,
 * named and packet. Getters are checked for how they parse their replies and for the error codes
 * they give on empty, short or unknown replies. The transfer tests check packet sizes taken from a
 * pack_length reply, CRC fields, resends and progress percentages.
 */
package com.printer.sdk

import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterLanguage
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiHotspotInfo
import com.printer.sdk.util.ByteUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.PrinterStandIn
import standin.ShadowRfcommBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class])
class CommonPrinterTest {
    /**
     * A fresh PrinterStandIn per test, closed in tearDown so each test's listener and link end
     * with the test.
     */
    private val standIn = PrinterStandIn()

    @After
    fun tearDown() = standIn.close()

    /**
     * A key frame is the three prefix bytes, then " V1 ", the word and CRLF, then the binary tail
     * as given, with each Int truncated to a byte.
     */
    private fun frame(word: String, vararg tail: Int): ByteArray =
        byteArrayOf(0x1B, 0x1C, 0x26) + " V1 $word\r\n".toByteArray() + tail.map { it.toByte() }.toByteArray()

    @Test
    fun printWidthOverWifi() = runBlocking {
        val connection = PrinterSDK.createWiFiConnection()
        assertEquals(Result.Success(Unit), connection.connect(ConnectionParams.WiFi("127.0.0.1", standIn.listen())))
        val printer = PrinterSDK.createPrinterCommon(connection)

        standIn.reply(byteArrayOf(0x40, 0x02))
        // The two reply bytes are read little-endian: 0x40 + 0x02 * 256 = 576.
        assertEquals(Result.Success(576), printer.getPrintWidth())
        assertArrayEquals(frame("getkey", 0x01, 0xCC, 0x00, 0x02), standIn.received())

        standIn.clearReceived()
        assertEquals(Result.Success(Unit), printer.setPrintWidth(384))
        // A setter waits for no reply, so the test pauses before reading what arrived; 384 appears
        // in the tail as 0x80, 0x01.
        Thread.sleep(200)
        assertArrayEquals(frame("setkey", 0x01, 0xCC, 0x00, 0x02, 0x80, 0x01), standIn.received())
        connection.disconnect()
        Unit
    }

    private val prefix = byteArrayOf(0x1B, 0x1C, 0x26)
    /**
     * A named frame puts the key name in double quotes after the word and ends with CRLF; it has
     * no binary tail.
     */
    private fun named(word: String, name: String) = prefix + " V1 $word \"$name\"\r\n".toByteArray()
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()
    /**
     * Casts to Failure, so a Success here throws and fails the test.
     */
    private fun codeOf(result: Result<*>) = (result as Result.Failure).error.errorCode

    private fun bluetoothPrinter() = PrinterSDK.createPrinterCommon(bluetoothLink(standIn))

    @Test
    fun gettersParseTheirReplies() = runBlocking {
        val printer = bluetoothPrinter()
        // The next getter consumes each reply in order; the parsed values drop the model name's
        // trailing NULs and the CRLF after the version and battery text.
        standIn.reply("HM-A300\u0000\u0000".toByteArray())
        assertEquals(Result.Success("HM-A300"), printer.getPrinterModel())
        standIn.reply("V1.2\r\n".toByteArray())
        assertEquals(Result.Success("V1.2"), printer.getPrinterVersion())
        standIn.reply("85\r\n".toByteArray())
        assertEquals(Result.Success(85), printer.getBatteryLevel())
        standIn.reply(bytes(2))
        assertEquals(Result.Success(PaperType.LABEL), printer.getPaperType())
        standIn.reply(bytes(1))
        assertEquals(Result.Success(true), printer.getWifiStaDhcp())
        // The four IP bytes become a dotted string; 192 and 168 are above 127 and still read as
        // unsigned.
        standIn.reply(bytes(192, 168, 1, 9))
        assertEquals(Result.Success("192.168.1.9"), printer.getWifiApIp())
        assertArrayEquals(
            frame("getkey", 1, 4, 0, 32) + named("getval", "printer_version") + named("getval", "bat_ratio") +
                frame("getkey", 1, 0xCE, 0, 1) + frame("getkey", 1, 0x82, 0, 1) + frame("getkey", 1, 0x80, 0, 4),
            standIn.received()
        )
    }

    @Test
    fun anEmptyOrShortReplyFailsTheGetter() = runBlocking {
        val printer = bluetoothPrinter()
        // With no reply queued the read comes back empty; one byte is too short for a two-byte
        // width; and 99 maps to no PaperType.
        assertEquals(UXPErrorCode.GetPrintWidthEmptyFail.value, codeOf(printer.getPrintWidth()))
        standIn.reply(bytes(1))
        assertEquals(UXPErrorCode.GetPrintWidthInsufficientFail.value, codeOf(printer.getPrintWidth()))
        standIn.reply(bytes(99))
        assertEquals(UXPErrorCode.ParsePaperTypeResponseFail.value, codeOf(printer.getPaperType()))
    }

    @Test
    fun settersAndActionsSendTheirFrames() = runBlocking {
        val printer = bluetoothPrinter()
        val ok = Result.Success(Unit)
        // Setters expect no reply, so none is queued.
        assertEquals(ok, printer.setPaperType(PaperType.BLACK_MARK_BACK_3INCH))
        assertEquals(ok, printer.setPrinterLanguage(PrinterLanguage.CHINESE_TRADITIONAL))
        assertEquals(ok, printer.setWifiStaIp("10.0.0.7"))
        assertEquals(ok, printer.setWifiStaDhcp(true))
        assertEquals(ok, printer.setWifiSwitch(false))
        assertEquals(ok, printer.saveParameters())
        assertEquals(ok, printer.resetPrinter())
        assertEquals(ok, printer.restartWifi())
        // The last octet, 256, is out of range, so setWifiApIp fails before writing, and the
        // expected bytes hold no frame for it.
        assertEquals(UXPErrorCode.InvalidWifiIpAddress.value, codeOf(printer.setWifiApIp("10.0.0.256")))
        Thread.sleep(200)
        assertArrayEquals(
            frame("setkey", 1, 0xCE, 0, 1, 14) + frame("setkey", 1, 0x2C, 1, 1, 1) + frame("setkey", 1, 0x2F, 1, 1, 1) +
                frame("setkey", 1, 0x81, 0, 4, 10, 0, 0, 7) + frame("setkey", 1, 0x82, 0, 1, 1) +
                frame("setkey", 1, 0x84, 0, 1, 0) + named("do", "save_param_zone") +
                named("do", "reset_printer") + named("do", "restart_wifi"),
            standIn.received()
        )
    }

    @Test
    fun hotspotScanJoinsAReplySplitOverReads() = runBlocking {
        val printer = bluetoothPrinter()
        // The reply comes in two chunks. Only the first line carries the WiFi_scan_ap: prefix, and
        // each tab-separated line becomes one WifiHotspotInfo.
        standIn.reply("WiFi_scan_ap:AP=1/2\tHome\tWPA2\tAES\t-40\n".toByteArray(), "AP=2/2\tCafe\tOPEN\tNONE\t-70\n".toByteArray())
        assertEquals(
            Result.Success(listOf(WifiHotspotInfo("1/2", "Home", "WPA2", "AES", "-40"), WifiHotspotInfo("2/2", "Cafe", "OPEN", "NONE", "-70"))),
            printer.getWifiHotspots()
        )
        assertArrayEquals(named("do", "wifi_scan"), standIn.received())
    }

    /**
     * A transfer status reply: three zero bytes, the echoed offset as 4 bytes little-endian, then
     * one status code byte.
     */
    private fun status(offset: Int, code: Int) = bytes(0, 0, 0) + ByteUtils.intTo4BytesLE(offset) + bytes(code)

    /**
     * A transfer packet: the named do frame, then the offset, the data length and the CRC-32 of
     * the data, each 4 bytes little-endian, then the data itself.
     */
    private fun packet(command: String, offset: Int, data: ByteArray) = named("do", command) + ByteUtils.intTo4BytesLE(offset) +
        ByteUtils.intTo4BytesLE(data.size) + ByteUtils.intTo4BytesLE(ByteUtils.crc32(data)) + data

    @Test
    fun fontDownloadSendsPacketsAndResendsAFailedOne() = runBlocking {
        val printer = bluetoothPrinter()
        // Replies arrive in order: pack_length 4, a status with code 3 for the first packet, then
        // three statuses with code 0.
        standIn.reply(bytes(4, 0, 0, 0))
        standIn.reply(status(0, 3))
        repeat(3) { standIn.reply(status(0, 0)) }
        val progress = mutableListOf<Int>()
        assertEquals(Result.Success(Unit), printer.fontDownload("ABCDEFGHIJ".toByteArray()) { progress.add(it) })
        // Progress is bytes done over 10, so 4, 8 and 10 bytes give 40, 80 and 100; the refused
        // first packet adds no entry.
        assertEquals(listOf(40, 80, 100), progress)
        val first = packet("font_download", 0, "ABCD".toByteArray())
        // The first packet appears twice because code 3 made it go again; the last packet carries
        // the two remaining bytes.
        assertArrayEquals(
            named("getval", "pack_length") + first + first + packet("font_download", 4, "EFGH".toByteArray()) +
                packet("font_download", 8, "IJ".toByteArray()),
            standIn.received()
        )
    }

    @Test
    fun otaUpgradeSendsEachPacketAndChecksItsEcho() = runBlocking {
        val printer = bluetoothPrinter()
        val firmware = ByteArray(10) { it.toByte() }
        // An empty reply answers enter_ota, and pack_length 8 then splits the 10 firmware bytes
        // into packets of 8 and 2.
        standIn.reply()
        standIn.reply(bytes(8, 0, 0, 0))
        standIn.reply(status(0, 0))
        // Each status echoes the offset of its packet, 0 and then 8.
        standIn.reply(status(8, 0))
        val progress = mutableListOf<Int>()
        assertEquals(Result.Success(UXPErrorCode.Success), printer.otaUpgrade(firmware) { progress.add(it) })
        assertEquals(listOf(80, 100), progress)
        assertArrayEquals(
            named("do", "enter_ota") + named("getval", "pack_length") + packet("ota", 0, firmware.copyOf(8)) +
                packet("ota", 8, firmware.copyOfRange(8, 10)),
            standIn.received()
        )
    }

    @Test
    fun otaPacketRefusedTwiceOrWithAStatusFails() = runBlocking {
        val printer = bluetoothPrinter()
        standIn.reply()
        standIn.reply(bytes(16, 0, 0, 0))
        // Both statuses echo offset 99 for a packet at 0; after two mismatches the upgrade fails
        // with ResponseResolve.
        repeat(2) { standIn.reply(status(99, 0)) }
        assertEquals(UXPErrorCode.ResponseResolve.value, codeOf(printer.otaUpgrade(ByteArray(4)) {}))
        standIn.reply()
        standIn.reply(bytes(16, 0, 0, 0))
        // An echo at the right offset but with status code 2 ends the second upgrade with
        // OtaStatusCrcError.
        standIn.reply(status(0, 2))
        assertEquals(UXPErrorCode.OtaStatusCrcError.value, codeOf(printer.otaUpgrade(ByteArray(4)) {}))
        // The last bytes received are the four zero data bytes of the refused packet, so that
        // packet was sent in full.
        assertTrue(standIn.receivedText().endsWith("\u0000\u0000\u0000\u0000"))
    }
}
