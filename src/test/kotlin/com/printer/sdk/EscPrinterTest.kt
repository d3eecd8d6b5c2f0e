package com.printer.sdk

import android.graphics.Bitmap
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.MissPrintEvent
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.Result
import com.printer.sdk.model.TextOptions
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.protocol.esc.ESCCommandGenerator.TableColumn
import com.printer.sdk.model.TextAlign
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ShadowRfcommBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class])
class EscPrinterTest : BluetoothStandInTest() {
    private val printer = PrinterSDK.createEscPrinter(connection)

    /**
     * Runs after every test, so a listener that one test starts does not keep reading into the
     * next.
     */
    @After
    fun stopListener() = printer.stopMissPrintListener()

    /**
     * Takes Ints so that values above 127, such as 0x80 or 200, can be written as bytes.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    /** The status that the realtime replies 0x04, 0x6C, 0x68 give. */
    private val everyStatusFlag = Result.Success(PrinterStatus(isValid = true, isPaperNearEnd = true, isPaperOut = true,
        isOnline = true, isError = true, isCoverOpen = true, isCutterError = true, isCashDrawerError = true))

    @Test
    fun printingCommands() = runBlocking {
        listOf(
            printer.printText("Hi", TextOptions(TextAlign.CENTER, bold = true, underline = true, widthMultiplier = 1, heightMultiplier = 1)),
            printer.printTable(listOf(listOf(TableColumn("中", 3), TableColumn("B", 3, TextAlign.RIGHT)))),
            printer.printBarcode("12", BarcodeType.CODE128),
            printer.printQRCode("Q"),
            printer.printPDF417("P", 2, 3, 4, 5, 0, 1, 6),
            printer.setPageMode(),
            printer.setPageModePrintArea(0, 0, 384, 200),
            printer.setPageModeAbsolutePosition(8, 16),
            printer.printPageModeText("P"),
            printer.printPageModeData(),
            printer.feedPaper(3),
            printer.openCashDrawer(2),
            printer.beep(2, 3, 4),
            printer.setPrintTaskId(42),
            printer.cutPaper(),
            printer.cutPaper(true),
            printer.setAlignment(TextAlign.RIGHT),
            printer.setLeftMargin(300),
            printer.setFontMultiplier(1, 2)
        ).forEach { assertEquals(ok, it) }
        // Worked values: bold and underline are switched off again after "Hi", but alignment and
        // size are not. setLeftMargin(300) sends 0x2C 0x01 and the print area's width 384 sends
        // 0x80 0x01, both low byte first. setFontMultiplier(1, 2) gives 0x12, with the width in
        // the high nibble. Each stored QR or PDF417 symbol has pL 4, which is its one data byte
        // plus three. openCashDrawer(2) sends 1, and task id 42 goes out as the bare digits
        // "0042".
        assertArrayEquals(
            bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1B, 0x2D, 1, 0x1D, 0x21, 0x11) + "Hi\n".toByteArray() +
                bytes(0x1B, 0x45, 0, 0x1B, 0x2D, 0) +
                bytes(0x1B, 0x40, 0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x21, 0) + "中    B\n".toByteArray(charset("GBK")) +
                bytes(0x1D, 0x68, 50, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 0x49, 2) + "12".toByteArray() +
                bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                    0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x50, 0x30) + "Q".toByteArray() + bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30) +
                bytes(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x41, 2, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x42, 3,
                    0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x44, 5,
                    0x1D, 0x28, 0x6B, 4, 0, 0x30, 0x45, 0, 1, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x46, 6,
                    0x1D, 0x28, 0x6B, 4, 0, 0x30, 0x50, 0x30) + "P".toByteArray() + bytes(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x51, 0x30) +
                bytes(0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 0x80, 1, 200, 0, 0x1B, 0x24, 8, 0, 0x1D, 0x24, 16, 0) +
                "P".toByteArray() + bytes(0x1B, 0x0C, 0x1B, 0x64, 3, 0x1B, 0x70, 1, 50, 100) +
                bytes(0x1B, 0x28, 0x41, 5, 0, 0x61, 0x64, 2, 3, 4) + "0042".toByteArray() +
                bytes(0x1D, 0x56, 0, 0x1D, 0x56, 1, 0x1B, 0x61, 2, 0x1D, 0x4C, 0x2C, 1, 0x1D, 0x21, 0x12),
            sentBytes()
        )
        // The generator builds page-mode text without sending it: the plain GBK bytes, with no
        // command around them.
        assertArrayEquals("中".toByteArray(charset("GBK")), printer.generator.setPageModeText("中"))
    }

    @Test
    fun taskIdOutsideItsRangeIsRefused() = runBlocking {
        // 42 is accepted above, but these two values are refused before anything is written.
        for (id in listOf(0, 10000)) {
            val result = printer.setPrintTaskId(id) as Result.Failure
            assertEquals(UXPErrorCode.TaskIdOutOfRange.value, result.error.errorCode)
        }
        assertEquals(0, sentBytes().size)
    }

    @Test
    fun imagesAreCompressedOnlyWhenSmaller() = runBlocking {
        val blank = ByteArray(48 * 20)
        assertEquals(ok, printer.printImage(blank, 384, 20, ImageOptions(compression = CompressionType.LZO)))
        val lzo = sentBytes()
        // Width 48 and height 20 go out as low-high byte pairs. The fourth byte is 0x30 for the
        // compressed form, where the noise case below has 0.
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x30, 48, 0, 20, 0), lzo.copyOf(8))
        // The 8-byte header plus a 4-byte length field make 12. The field's first byte is the low
        // byte of the compressed length.
        assertEquals(lzo.size - 12, lzo[8].toInt() and 0xFF)

        // Seeded, so every run gets the same bytes. This data does not shrink under LZO, so it
        // goes out raw, byte for byte.
        val noise = Random(3).nextBytes(48 * 20)
        assertEquals(ok, printer.printImage(noise, 384, 20, ImageOptions(compression = CompressionType.LZO)))
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 20, 0) + noise, sentBytes())
    }

    @Test
    fun twoColourImageSendsBothLayersOfOneSize() = runBlocking {
        val black = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }
        // Black except the leftmost pixel, so at threshold 128 it packs to 0x7F. The first pixel
        // is the high bit, and dark pixels set bits.
        val red = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.BLACK)
            setPixel(0, 0, android.graphics.Color.WHITE)
        }
        assertEquals(ok, printer.printTwoColorImage(black, red, ImageOptions(threshold = 128)))
        // Both layers share one size, one byte wide and one row high. The fourth byte is 0 for the
        // first layer and 1 for the second.
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xFF, 0x1D, 0x76, 0x30, 1, 1, 0, 1, 0, 0x7F), sentBytes())
        val mismatch = printer.printTwoColorImage(black, Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888)) as Result.Failure
        assertEquals(UXPErrorCode.TwoColorBitmapSizeMismatch.value, mismatch.error.errorCode)
    }

    @Test
    fun statusComesFromTheThreeRealtimeReplies() = runBlocking {
        // Queued replies answer the requests in turn: 0x04, 0x6C and 0x68 go to the three status
        // requests in the order they are sent.
        standIn.reply(bytes(0x04))
        standIn.reply(bytes(0x6C))
        standIn.reply(bytes(0x68))
        assertEquals(everyStatusFlag, printer.getStatus())
        assertArrayEquals(bytes(0x10, 4, 2, 0x10, 4, 4, 0x10, 4, 3), sentBytes())
        // No reply is queued for this call, yet the result is still valid, with every flag clear.
        assertEquals(Result.Success(PrinterStatus(isValid = true)), printer.getStatus())
    }

    @Test
    fun missPrintListenerLeavesTheStatusRepliesToTheQuery() = runBlocking {
        printer.setMissPrintListener { _, _ -> }
        // Each reply comes 50 ms after its request, while the listener is reading.
        standIn.reply(ByteArray(0), bytes(0x04))
        standIn.reply(ByteArray(0), bytes(0x6C))
        standIn.reply(ByteArray(0), bytes(0x68))
        assertEquals(everyStatusFlag, printer.getStatus())
    }

    @Test
    fun deviceInfoAndPrintResult() = runBlocking {
        standIn.reply("_V2.1\r\n".toByteArray())
        assertEquals(Result.Success("V2.1"), printer.getPrinterFirmwareVersion())
        // The lead character and the trailing space are both dropped. toByteArray writes that
        // character as three UTF-8 bytes.
        standIn.reply("\uF000ACME ".toByteArray())
        assertEquals(Result.Success("ACME"), printer.getPrinterManufacturer())
        standIn.reply("__SN123".toByteArray())
        assertEquals(Result.Success("SN123"), printer.getPrinterSN())
        assertArrayEquals(bytes(0x1D, 0x49, 0x41, 0x1D, 0x49, 0x42, 0x1D, 0x49, 0x44), sentBytes())
        // print_end arrives unasked, inside other text, and is reported as 0 within the 1000 ms
        // wait.
        standIn.send("x print_end".toByteArray())
        assertEquals(Result.Success(0), printer.getPrintResult(1000))
        // Nothing more arrives, so the 300 ms wait runs out and gives -2.
        assertEquals(Result.Success(-2), printer.getPrintResult(300))
    }

    @Test
    fun missPrintListenerReportsFramesSplitOverReads() {
        val events = mutableListOf<Pair<MissPrintEvent, Int?>>()
        printer.setMissPrintListener { event, id -> synchronized(events) { events.add(event to id) } }
        // The first frame stops after two of its id digits, and the 300 ms pause makes the rest
        // arrive in a separate read.
        standIn.send(bytes(0x01, 0x37, 0x22) + "00".toByteArray())
        Thread.sleep(300)
        standIn.send("42".toByteArray() + bytes(0x00, 0x37, 0x23, 0x00, 0x37, 0x24, 0x00, 0x37, 0x25, 0x00))
        val end = System.currentTimeMillis() + 3000
        while (synchronized(events) { events.size } < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
        // Frame order is kept. FINISH carries id 42 from the digits "0042", split over two reads,
        // while ERROR, END and CLEAN carry none.
        assertEquals(
            listOf(MissPrintEvent.FINISH to 42, MissPrintEvent.ERROR to null, MissPrintEvent.END to null, MissPrintEvent.CLEAN to null),
            synchronized(events) { events.toList() }
        )
    }
}
