/*
 * Checks that CpclPrinter turns each call into CPCL text or binary image commands, and that it
 * parses the state replies sent back by PrinterStandIn. The class shares BluetoothStandInTest's
 * link, so sent() returns, after a short wait, everything written since its last call. Each test
 * compares that text with the expected commands. State queries carry an id after "! " that replyTo
 * echoes back. The status-frame tests instead push raw bytes with send, before or while a read
 * waits.
 */
package com.printer.sdk

import android.graphics.Bitmap
import android.graphics.Color
import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.CpclTextOptions
import com.printer.sdk.model.DitheringAlgorithm
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrintTaskResult
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ShadowRfcommBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class])
class CpclPrinterTest : BluetoothStandInTest() {
    /**
     * Built on the inherited Bluetooth connection, so every command goes to standIn.
     */
    private val printer = PrinterSDK.createCpclPrinter(connection)

    @Test
    fun pageTextAndDrawingCommands() = runBlocking {
        // Every call must return Success before the single sent() compares the whole page, from
        // the "! 0 200 200 400 1" header to PRINT.
        listOf(
            printer.setPrintArea(0, 200, 200, 400), printer.setPageWidth(576), printer.setContrast(7),
            printer.setSpeed(2), printer.printText("A1", 10, 20, CpclTextOptions(24, 2)),
            printer.autCenter("AB", 0, 30, 200, 8, false),
            printer.autLine(0, 60, 200, 8, true, true, "AB"),
            printer.autLinePlus(0, 90, 200, 8, false, false, "AB"),
            printer.printTextCPCL("AB", 0, 120, 8, 2, false, 0),
            printer.printCodepageTextCPCL("AB", 0, 150, 1, 1),
            printer.printBarcode("123", BarcodeType.CODE128, 0, 180), printer.printQRCode("Q", 0, 240, QRCodeOptions(errorCorrection = QRErrorCorrection.H)),
            printer.printPDF417("P", 0, 300), printer.drawLine(0, 1, 2, 3, 4),
            printer.drawInverseLine(5, 6, 7, 8, 9), printer.drawBox(1, 2, 3, 4, 5), printer.print()
        ).forEach { assertEquals(ok, it) }
        // In the expected text, contrast 7 goes out as CONTRAST 3. Styled lines are wrapped in
        // SETBOLD or SETMAG commands that are reset after them. The barcode, QR and PDF417 bodies
        // close with BARCODE-TEXT OFF, ENDQR and ENDPDF.
        assertEquals(
            "! 0 200 200 400 1\r\nPW 576\r\nCONTRAST 3\r\nSPEED 2\r\nSETBOLD 2\r\nTEXT 24 0 10 20 A1\r\nSETBOLD 0\r\n" +
                "T 8 0 88 30 AB\r\n" +
                "SETBOLD 3\r\nSETMAG 2 2\r\nT 8 0 76 60 AB\r\nSETMAG 1 1\r\nSETBOLD 0\r\n" +
                "T 8 0 88 90 AB\r\n" +
                "T 8 0 0 120 AB\r\nINVERSE-LINE 0 120 24 120 24\r\n" +
                "SETBOLD 3\r\nT 1 0 0 150 AB\r\nSETBOLD 0\r\n" +
                "BARCODE-TEXT 7 0 5\r\nBARCODE 128 2 1 50 0 180 123\r\nBARCODE-TEXT OFF\r\n" +
                "BARCODE QR 0 240 M 2 U 6\r\nHA,Q\r\nENDQR\r\n" +
                "BARCODE PDF-417 0 300 XD 2 YD 6 C 2 S 2\r\nP\r\nENDPDF\r\n" +
                "LINE 0 1 2 3 4\r\nINVERSE-LINE 5 6 7 8 9\r\nBOX 1 2 3 4 5\r\nPRINT\r\n",
            sent()
        )
    }

    @Test
    fun connectionFirstTextForms() = runBlocking {
        // A width of 48 wraps "ABCDEF" after four characters, and the second line is drawn 24 dots
        // lower, at y 24.
        assertEquals(ok, printer.autLine(connection, 8, "GBK", false, 48, "ABCDEF", false, 0, 0))
        assertEquals(ok, printer.autLinePlus(connection, false, true, "AB", 0, 0, 8, 200, "GBK"))
        assertEquals(
            "T 8 0 0 0 ABCD\r\nT 8 0 0 24 EF\r\nSETMAG 2 2\r\nTL 8 0 0 0 0 200 AB\r\nSETMAG 1 1\r\n",
            sent()
        )
    }

    @Test
    fun imagesGoAsRowsOfDots() = runBlocking {
        // A transparent background stands on white paper.
        val bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.TRANSPARENT) }
        // One black pixel at the top left becomes the high bit of the first byte. CG gets 2 bytes
        // per row (16 / 8) and 2 rows, so the data is 0x80 followed by three zeros.
        bitmap.setPixel(0, 0, Color.BLACK)
        assertEquals(ok, printer.printImage(bitmap, 5, 6))
        val expected = "CG 2 2 5 6 ".toByteArray() + byteArrayOf(0x80.toByte(), 0, 0, 0) + "\r\n".toByteArray()
        assertEquals(String(expected, Charsets.ISO_8859_1), sent())

        // Error diffusion hands the second column's error down-left too: 119 + 99 * 3 / 16 is light.
        val gray = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        gray.setPixel(1, 0, Color.rgb(100, 100, 100))
        gray.setPixel(0, 1, Color.rgb(120, 120, 120))
        assertEquals(ok, printer.printImage(gray, 0, 0, ImageOptions(DitheringAlgorithm.DIFFUSION, 128)))
        // Only the 100-gray pixel prints: it is bit 0x40 of row 0's single byte, since 2 dots fit
        // in one byte. Row 1 stays 0.
        assertEquals("CG 1 2 0 0 \u0040\u0000\r\n", sent())

        val rows = ByteArray(48 * 2200)
        // 384 dots make 48 bytes per row, and the 2200 rows go as two CGLZO commands of 2133 and
        // 67 rows, the second starting at y 2133.
        assertEquals(ok, printer.printImage(rows, 384, 2200, 0, 0, ImageOptions(compression = CompressionType.LZO)))
        val lzo = sent()
        assertTrue(lzo.startsWith("CGLZO 48 2133 0 0 "))
        assertTrue(lzo.contains("\r\nCGLZO 48 67 0 2133 "))
    }

    @Test
    fun lzoIsUsedOnlyWhenItIsSmaller() = runBlocking {
        val noise = Random(7).nextBytes(4800)
        // Seeded random bytes do not shrink under LZO, so printImage fails with
        // ImageProcessingFail without writing anything.
        val result = printer.printImage(noise, 384, 100, 0, 0, ImageOptions(compression = CompressionType.LZO))
        assertEquals(UXPErrorCode.ImageProcessingFail.value, (result as Result.Failure).error.errorCode)
        assertEquals("", sent())
    }

    /**
     * A query starts with "! " and its id, and the reply must begin with the same id, so replyTo
     * builds each answer from the request.
     */
    private fun idOf(request: ByteArray) = String(request).removePrefix("! ").substringBefore(' ')

    @Test
    fun printResultQueriesParseTheirReplies() = runBlocking {
        // The reply echoes the request's id and reports state 2; the expected PrintTaskResult uses
        // the task id read back from the sent CAPTURE-TASK-ID field.
        standIn.replyTo { "${idOf(it)} CAPTURE-TASK-ID 0 STATE 2\r\n".toByteArray() }
        val result = printer.getPrintResult() as Result.Success
        val taskId = sent().substringAfter("CAPTURE-TASK-ID ").substringBefore(' ').toInt()
        assertEquals(PrintTaskResult(taskId, 2), result.data)

        standIn.replyTo { "${idOf(it)} 7\r\n".toByteArray() }
        assertEquals(Result.Success(7), printer.getEndStatus())
        assertTrue(sent().endsWith(" DEVICE-CONFIG printer-state END-STATUS\r\n"))

        // Without an id, the result is the fourth field after the echoed id, so "1 2 3 1" gives 1.
        standIn.replyTo { "${idOf(it)} 1 2 3 1\r\n".toByteArray() }
        assertEquals(Result.Success(1), printer.getPrintResultWithoutId())
    }

    @Test
    fun printResultWithoutIdJoinsAReplyThatComesInTwoReads() = runBlocking {
        // The answer arrives in two parts 500 ms apart, "3 PAR" and then "T\r\n", so
        // getPrintResultWithoutId must keep reading until the line ends; the fourth field, 3, is
        // the result.
        val answered = Thread {
            while (standIn.received().isEmpty()) Thread.sleep(5)
            val id = idOf(standIn.received())
            standIn.send("$id A B C 3 PAR".toByteArray())
            Thread.sleep(500)
            standIn.send("T\r\n".toByteArray())
        }.apply { start() }
        assertEquals(Result.Success(3), printer.getPrintResultWithoutId())
        answered.join()
    }

    @Test
    fun malformedStateRepliesAreUnknownFormats() = runBlocking {
        // Two fields are too few for a print result, letters give no state, and "done" isn't a
        // number for the end status, which fails with ResponseFormatParseError411.
        standIn.replyTo { "${idOf(it)} 1 2\r\n".toByteArray() }
        assertTrue((printer.getPrintResult() as Result.Failure).error is PrinterError.UnknownResponseFormat)
        standIn.replyTo { "${idOf(it)} A B\r\n".toByteArray() }
        assertTrue((printer.getPrintResultWithoutId() as Result.Failure).error is PrinterError.UnknownResponseFormat)
        standIn.replyTo { "${idOf(it)} done\r\n".toByteArray() }
        val error = (printer.getEndStatus() as Result.Failure).error
        assertEquals(UXPErrorCode.ResponseFormatParseError411.value, error.errorCode)
    }

    @Test
    fun endStatusAndPrintResultFromTheStatusFrames() = runBlocking {
        // These raw bytes are queued before the read starts; another thread sends 0x05 50 ms
        // later, and it is read as end status 5 within the 1000 ms timeout.
        standIn.send(byteArrayOf(0x11, 0xCC.toByte()))
        Thread {
            Thread.sleep(50)
            standIn.send(byteArrayOf(0x05))
        }.start()
        assertEquals(Result.Success(5), printer.getEndStatus(connection, 1000))
        // The bytes 0x01, 0x02 read little-endian give task id 513 (1 + 2 * 256).
        standIn.send(byteArrayOf(0xCC.toByte(), 0x03, 0x01, 0x02, 0, 0))
        assertEquals(Result.Success(PrintTaskResult(513, 2)), printer.readPrintTaskResult(connection, 1000))
        standIn.send(byteArrayOf(0xCC.toByte(), 0x01))
        assertEquals(Result.Success(1), printer.readPrintResultWithoutId(connection, 1000))
    }

    @Test
    fun statusByteAndEmptyStatusReply() = runBlocking {
        // The reply to ESC h sets isOnline and isOverheating; with no reply queued, the second
        // call still succeeds with every flag false.
        standIn.reply(byteArrayOf(0x10, 0x04))
        assertEquals(Result.Success(PrinterStatus(isOnline = true, isOverheating = true)), printer.getStatus())
        assertEquals("\u001Bh", sent())
        assertEquals(Result.Success(PrinterStatus(isOnline = false)), printer.getStatus())
    }

    @Test
    fun aFailedWriteStopsTheStyledText() = runBlocking {
        val writes = mutableListOf<String>()
        // Delegates every member to the real connection, but records each write and fails the
        // second one.
        val failing = object : PrinterConnection by connection {
            override suspend fun write(data: ByteArray): Result<Unit> {
                writes.add(String(data))
                return if (writes.size == 2) Result.Failure(PrinterError.CommunicationError("down")) else ok
            }
        }
        // Style 1 or 4 is 5. SETBOLD 3 and SETMAG 2 1 are sent before the text, and once the
        // SETMAG write fails, neither the text line nor a reset follows.
        val result = CpclPrinter(failing).printTextCPCL("AB", 0, 0, 8, 1 or 4, false, 0)
        assertEquals(Result.Failure(PrinterError.CommunicationError("down")), result)
        assertEquals(listOf("SETBOLD 3\r\n", "SETMAG 2 1\r\n"), writes)
    }
}
