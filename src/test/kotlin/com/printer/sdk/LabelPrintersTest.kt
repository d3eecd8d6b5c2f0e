package com.printer.sdk

import android.graphics.Bitmap
import android.graphics.Color
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.Result
import com.printer.sdk.model.TextAlign
import com.printer.sdk.model.TextOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ShadowRfcommBluetoothDevice

/** TsplPrinter and ZplPrinter on the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class])
class LabelPrintersTest : BluetoothStandInTest() {
    /**
     * One black pixel at the top left of a 16x2 white image. TSPL packs it as 0x7F then 0xFF,
     * setting white bits, while ZPL packs it as 0x80 then zeros, setting black bits.
     */
    private fun bitmap(): Bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        setPixel(0, 0, Color.BLACK)
    }

    @Test
    fun tsplLabelCommands() = runBlocking {
        val printer = PrinterSDK.createTsplPrinter(connection)
        listOf(
            printer.setSize(40, 30), printer.setGap(2), printer.setDensity(20), printer.clear(),
            printer.printText("AB", 10, 20, TextOptions(align = TextAlign.CENTER, fontSize = 16)),
            printer.printBarcode("123", BarcodeType.CODE128, 0, 40),
            printer.printQRCode("Q", 0, 100, QRCodeOptions(4, QRErrorCorrection.H, 90)),
            printer.drawBox(1, 2, 30, 40, 3), printer.drawCircle(5, 6, 20, 2),
            printer.printImage(bitmap(), 8, 9, ImageOptions(threshold = 128)), printer.print(2), printer.feedPaper(3), printer.cutPaper(),
            printer.printPDF417(0, 0, 100, 50, 0, expression = "P")
        ).forEach { assertEquals(ok, it) }
        // Worked values: setDensity(20) comes out as DENSITY 15. drawBox takes a width and height,
        // so 1+30 and 2+40 give the corner 31,42. print(2) adds a trailing 1. The BITMAP data, 2
        // bytes by 2 rows, runs straight into PRINT with no CR LF.
        assertEquals(
            "SIZE 40mm,30mm\r\nGAP 2mm,0mm\r\nDENSITY 15\r\nCLS\r\nTEXT 10,20,\"4\",0,2,2,1,\"AB\"\r\n" +
                "BARCODE 0,40,\"128\",50,2,0,2,2,\"123\"\r\nQRCODE 0,100,H,4,A,90,\"Q\"\r\nBOX 1,2,31,42,3\r\n" +
                "CIRCLE 5,6,20,2\r\nBITMAP 8,9,2,2,0,\u007F\u00FF\u00FF\u00FFPRINT 2,1\r\nFEED 3\r\nCUT\r\n" +
                "PDF417 0,0,100,50,0,\"P\"\r\n",
            sent()
        )
    }

    @Test
    fun tsplStatus() = runBlocking {
        val printer = PrinterSDK.createTsplPrinter(connection)
        // A six-byte reply, zero except for 0x26, gives paper empty, printing and paper jammed
        // together.
        standIn.reply(byteArrayOf(0, 0, 0, 0, 0x26, 0))
        assertEquals(
            Result.Success(PrinterStatus(isValid = true, isPaperEmpty = true, isPrinting = true, isPaperJammed = true)),
            printer.getStatus()
        )
        standIn.reply(byteArrayOf(0x01))
        assertEquals(Result.Success(PrinterStatus(isValid = true, isHeadOpen = true)), printer.getStatus())
        // No reply is queued, so this query gets none, and the status comes back not valid and
        // paused.
        assertEquals(Result.Success(PrinterStatus(isValid = false, isPaused = true)), printer.getStatus())
        assertEquals("\u001B!?\r\n".repeat(3), sent())
    }

    @Test
    fun zplLabelCommands() = runBlocking {
        val printer = PrinterSDK.createZplPrinter(connection)
        listOf(
            printer.start(), printer.setLabelHome(10, 20), printer.printText(10, 20, 0, 'N', 30, 30, "AB"),
            printer.printBarcode(10, 60, 1, 3, 'N', 50, true, "123"), printer.printQRcode(10, 120, 'N', 2, 5, "Q"),
            printer.setFieldOrigin(0, 0), printer.drawBox(100, 50, 2), printer.printImage(bitmap(), 0, 200, ImageOptions(threshold = 128)),
            printer.printQuantity(2, 0, 0, 'N'), printer.print(), printer.writeRFID(0, 1, byteArrayOf(0x0A, 0x1B))
        ).forEach { assertEquals(ok, it) }
        // Worked values: printText puts ^CI14 ahead of its field. Barcode type 1 with width 3
        // becomes ^BY3^B8, and the true flag becomes Y. The 16x2 image is ^GFB with 4 bytes in
        // all, 2 per row. writeRFID sends its two bytes as the hex text 0A1B.
        assertEquals(
            "^XA\r\n^LH10,20\r\n^CI14\r\n^FO10,20^A0N,30,30^FDAB^FS\r\n^FO10,60\r\n^BY3^B8N,50,Y,N^FD123^FS\r\n" +
                "^FO10,120\r\n^BQN,2,5\r\n^FDQA,Q^FS\r\n^FO0,0\r\n^GB100,50,2,B,0\r\n" +
                "^FO0,200\r\n^GFB,4,4,2,\u0080\u0000\u0000\u0000\r\n^FS\r\n^PQ2,0,0,N\r\n^XZ\r\n^RFW,H,0,2,1^FD0A1B^FS\r\n",
            sent()
        )
        // Only the tail is checked: the compressed image is placed at 30,40 and printed by
        // recalling R:XXXX.GRF with ^XG.
        assertEquals(ok, printer.printImage(ByteArray(4), 16, 2, 30, 40, ImageOptions(compression = CompressionType.LZO)))
        assertTrue(sent().endsWith("\r\n^FO30,40\r\n^XGR:XXXX.GRF\r\n"))
        mapOf(BarcodeType.CODABAR to "^BKN,N,100,Y,N", BarcodeType.ITF to "^B2N,100,Y,N,N", BarcodeType.UPCA to "^BUN,100,Y,N,Y")
            .forEach { (type, command) ->
                assertEquals("^FO0,0\r\n^BY2$command^FD12^FS\r\n", String(printer.generator.printBarcodeAdvanced("12", type, 0, 0)))
            }
    }

    @Test
    fun zplQueries() = runBlocking {
        val printer = PrinterSDK.createZplPrinter(connection)
        // The hex field after the first number carries the flags, and 5 sets paper out and head
        // open. The next reply shows that the flags are read even when that number is 0.
        standIn.reply("PRINTER STATUS\r\nERROR: 1 00000005\r\n".toByteArray())
        assertEquals(Result.Success(PrinterStatus(isValid = true, isPaperOut = true, isHeadOpen = true)), printer.getStatus())
        standIn.reply("PRINTER STATUS\r\nERROR: 0 00000002\r\n".toByteArray())
        assertEquals(Result.Success(PrinterStatus(isValid = true, isRibbonOut = true)), printer.getStatus())
        // In the ERRORS form the last field is read. 0xA gives ribbon out alone, so its 8 sets
        // none of these flags.
        standIn.reply("PRINTER STATUS\r\nERRORS: 1 00000000 0000000A\r\n".toByteArray())
        assertEquals(Result.Success(PrinterStatus(isValid = true, isRibbonOut = true)), printer.getStatus())
        standIn.reply("PRINTER STATUS\r\nOK\r\n".toByteArray())
        assertEquals(Result.Success(PrinterStatus(isValid = true)), printer.getStatus())
        // Text that is not a status gives isError with isValid false. So does the next query,
        // which gets no reply at all.
        standIn.reply("garbage".toByteArray())
        assertEquals(Result.Success(PrinterStatus(isError = true)), printer.getStatus())
        assertEquals(Result.Success(PrinterStatus(isError = true)), printer.getStatus())
        standIn.reply(" V60.19.15Z \r\n".toByteArray())
        assertEquals(Result.Success("V60.19.15Z"), printer.getFirmwareVersion())
        standIn.reply("XXQ123\r\n".toByteArray())
        assertEquals(Result.Success("XXQ123"), printer.getSerialNumber())
        standIn.reply(byteArrayOf(0x0A, 0x1B))
        assertArrayEquals(byteArrayOf(0x0A, 0x1B), (printer.readRFID(0, 2, 1) as Result.Success).data)
        // Six identical status requests, then version and serial number, then the RFID read, which
        // sends two commands.
        assertEquals(
            "~HQES\r\n".repeat(6) + "\u001B\u001C& V1 getval \"printer_version\"\r\n~HQSN\r\n^RFR,H,0,2,1^FN1^FS\r\n^FH^HV1,,,^FS\r\n",
            sent()
        )
    }
}
