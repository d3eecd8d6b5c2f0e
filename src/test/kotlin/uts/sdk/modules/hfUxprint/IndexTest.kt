package uts.sdk.modules.hfUxprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PrinterStandIn
import standin.ShadowPdfRenderer
import standin.ShadowRfcommBluetoothDevice

/** The plug-in's jobs as the uni-app runtime calls them: Index.kt's functions, answers through callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class, ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class IndexTest {
    private val mac = "AA:BB:CC:DD:EE:01"
    private val standIn = PrinterStandIn()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.setAppContext(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        PrinterStandIn.bluetooth = standIn
    }

    @After
    fun tearDown() {
        runBlocking { UxPrintNative.closeConnection() }
        standIn.close()
    }

    /** Runs one job and pumps the main looper until its callback answers: "0…" or "1…". */
    private fun answer(job: (ok: (UxResult) -> Unit, fail: (UxError) -> Unit) -> Unit): String {
        var reply: String? = null
        job({ reply = "0" + it.message }, { reply = "1" + it.errMsg })
        val looper = shadowOf(Looper.getMainLooper())
        // Robolectric runs main-looper tasks only when pumped. Each pass idles it 20 ms and sleeps
        // 5 ms of real time for background work, for at most 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (reply == null && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return reply ?: "no answer"
    }

    /**
     * The address is passed in lower case, but replies and info() show it in upper case, so
     * connect normalises it.
     */
    private fun connected(log: Boolean = false): String =
        answer { ok, fail -> connect(ConnectOptions(mac.lowercase(), log, 10, ok, fail)) }

    private fun simple(job: (SimpleOptions) -> Unit) = answer { ok, fail -> job(SimpleOptions(ok, fail)) }

    @Test
    fun connectAnswersWithTheAddress() {
        val reply = connected()
        assertTrue(reply, reply.startsWith("0已连接 $mac，连接用时"))
        assertTrue(isConnected())
        assertTrue(info(), info().contains(mac) && info().endsWith("连接 已连接"))
        assertEquals("1.0.0", sdkVersion())
    }

    @Test
    fun connectByJsReachesTheSameJob() {
        val options = ConnectOptionsJSONObject().apply { address = mac; settleMs = 10 }
        var reply = ""
        options.success = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = (args[0] as UxResult).message.also { reply = it }
        }
        connectByJs(options)
        // This job never answers, so answer pumps the looper for its full 20 s. That gives the JS
        // success callback time to set reply.
        answer { _, _ -> }
        assertTrue(reply, reply.startsWith("已连接 $mac"))
    }

    @Test
    fun connectRefusesEmptyAndMalformedAddresses() {
        // A blank address and a malformed one fail with different messages, and nothing is
        // connected afterwards.
        assertEquals("1连接打印机失败: 没有打印机蓝牙地址", answer { ok, fail -> connect(ConnectOptions(" ", null, null, ok, fail)) })
        assertEquals("1连接打印机失败: 打印机蓝牙地址格式不对: AA:BB", answer { ok, fail -> connect(ConnectOptions("AA:BB", null, null, ok, fail)) })
        assertFalse(isConnected())
    }

    @Test
    fun disconnectAnswersAfterItsDelay() {
        connected()
        assertEquals("0已断开", simple { disconnect(it) })
        assertFalse(isConnected())
    }

    @Test
    fun disconnectAfterAReconnectLeavesTheNewConnectionOpen() {
        connected()
        var reply: String? = null
        // The answer to this disconnect is not awaited; a new connection is opened and used before
        // it arrives.
        disconnect(SimpleOptions({ reply = "0" + it.message }, { reply = "1" + it.errMsg }))
        connected()
        simple { selfTest(it) }
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor moves the looper clock 100 ms at a time, up to 20 s, so the delayed answer comes
        // due. The link stays open, so the disconnect closed only the earlier connection.
        repeat(200) { if (reply == null) looper.idleFor(Duration.ofMillis(100)) }
        assertEquals("0已断开", reply)
        assertTrue(isConnected())
    }

    @Test
    fun printSampleSendsTheTestPage() {
        connected()
        assertEquals("0测试页已发送，共 14 条指令", simple { printSample(it) })
        val sent = standIn.receivedText()
        listOf("! 0 200 200 800 1\r\n", "CENTER\r\nTEXT 24 0 50 5 TEST_PAGE\r\nLEFT\r\n",
            "BARCODE 128 2 1 50 0 100 123456789\r\n", "BARCODE QR 0 230 M 2 U 6\r\nMA,ABC123\r\nENDQR\r\n",
            "LINE 0 410 400 410 1\r\n", "BOX 10 480 400 700 1\r\n", "CG 72 80 0 720 ").forEach {
            assertTrue(it, sent.contains(it))
        }
        assertTrue(sent.endsWith("PRINT\r\n"))
    }

    @Test
    fun printSampleReportsAFailingStep() {
        connected()
        standIn.cut()
        val reply = simple { printSample(it) }
        assertTrue(reply, reply.startsWith("1测试页失败: 设置打印区域失败("))
    }

    @Test
    fun printJobsNeedAConnection() {
        assertEquals("1测试页失败: 打印机未连接", simple { printSample(it) })
        assertEquals("1查询打印机状态失败: 打印机未连接", simple { getStatus(it) })
        assertEquals("1发送原始数据失败: 打印机未连接", answer { ok, fail -> writeRaw(WriteRawOptions("QQ==", ok, fail)) })
    }

    @Test
    fun printPdfRendersScalesAndSendsEachPage() {
        val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "label.pdf")
        // Not a real PDF: ShadowPdfRenderer reads only the /MediaBox entries, which give pages of
        // 288x432 and 144x72 points.
        pdf.writeText("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 288 432] >> endobj\n" +
            "2 0 obj << /Type /Page /MediaBox [0 0 144 72] >> endobj\n%%EOF\n")
        connected()
        val reply = answer { ok, fail -> printPdf(PrintPdfOptions("file://" + pdf.path, null, null, null, true, ok, fail)) }
        // At 203 dots per inch, the second page, 2 by 1 inch, is 406x203. The first page, 4 by 6
        // inch, would be 812 wide, so it is scaled to 576x864, keeping its 2:3 shape.
        assertTrue(reply, reply.startsWith("0面单已发送(2 页，576x864、406x203 点"))
        val sent = standIn.receivedText()
        // Each page gets its own label, as high as its image. The CG width is in bytes: 576/8 is
        // 72, and 406/8 is 50.75, rounded up to 51.
        assertTrue(sent.contains("! 0 200 200 864 1\r\nCG 72 864 0 0 "))
        assertTrue(sent.contains("! 0 200 200 203 1\r\nCG 51 203 0 0 "))
        assertEquals("1打印面单失败: 面单文件不存在: /no/such.pdf",
            answer { ok, fail -> printPdf(PrintPdfOptions("/no/such.pdf", null, null, null, null, ok, fail)) })
    }

    @Test
    fun selfTestSendsTheSelfTestCommand() {
        connected()
        assertEquals("0自检页已发送", simple { selfTest(it) })
        assertEquals("! UTILITIES\r\nR-SELFPRINT\r\nPRINT\r\n", standIn.receivedText())
    }

    @Test
    fun getStatusDescribesTheStatusByte() {
        connected()
        standIn.reply(byteArrayOf(0x02))
        assertEquals("0打印机状态: 在线，缺纸", simple { getStatus(it) })
        // The request is ESC h, and the single reply byte 0x02 is read as online and out of paper.
        assertEquals("\u001Bh", standIn.receivedText())
    }

    @Test
    fun writeRawSendsTheDecodedBytes() {
        connected()
        // SEVMTE8= is the Base64 of HELLO, 5 bytes. "A" is rejected as invalid Base64, and an
        // empty string as empty data.
        assertEquals("0已写入 5 字节", answer { ok, fail -> writeRaw(WriteRawOptions("SEVMTE8=", ok, fail)) })
        assertEquals("HELLO", standIn.receivedText())
        assertEquals("1发送原始数据失败: 数据不是合法的 Base64", answer { ok, fail -> writeRaw(WriteRawOptions("A", ok, fail)) })
        assertEquals("1发送原始数据失败: 数据为空", answer { ok, fail -> writeRaw(WriteRawOptions("", ok, fail)) })
    }

    @Test
    fun readLogShowsThisConnectionsIo() {
        connected(log = true)
        answer { ok, fail -> writeRaw(WriteRawOptions("SEVMTE8=", ok, fail)) }
        val log = readLog(4000)
        assertTrue(log, log.contains("[Bluetooth] WRITE HELLO"))
    }
}
