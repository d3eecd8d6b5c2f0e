package com.printer.sdk

import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.model.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class CommonPrinterTest {
    private val standIn = PrinterStandIn()

    @After
    fun tearDown() = standIn.close()

    private fun frame(word: String, vararg tail: Int): ByteArray =
        byteArrayOf(0x1B, 0x1C, 0x26) + " V1 $word\r\n".toByteArray() + tail.map { it.toByte() }.toByteArray()

    @Test
    fun printWidthOverWifi() = runBlocking {
        val connection = PrinterSDK.createWiFiConnection()
        assertEquals(Result.Success(Unit), connection.connect(ConnectionParams.WiFi("127.0.0.1", standIn.listen())))
        val printer = PrinterSDK.createPrinterCommon(connection)

        standIn.reply(byteArrayOf(0x40, 0x02))
        assertEquals(Result.Success(576), printer.getPrintWidth())
        assertArrayEquals(frame("getkey", 0x01, 0xCC, 0x00, 0x02), standIn.received())

        standIn.clearReceived()
        assertEquals(Result.Success(Unit), printer.setPrintWidth(384))
        Thread.sleep(200)
        assertArrayEquals(frame("setkey", 0x01, 0xCC, 0x00, 0x02, 0x80, 0x01), standIn.received())
        connection.disconnect()
        Unit
    }
}
