/*
 * Drives the plug-in's script-facing functions and then the PrinterSDK API against a
 * PrinterStandIn, printing each outcome and the bytes that reached the printer. Each plug-in call
 * goes through show, which passes it success and fail lambdas, pumps the main looper until one of
 * them fires, and then empties the received buffer, so each printed byte count belongs to one
 * call. The plug-in steps share one Bluetooth link, so connectByJs must come first and disconnect
 * last. The WiFi part afterwards opens its own socket to the port that the same PrinterStandIn
 * listens on.
 */
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.printer.sdk.PrinterSDK
import com.printer.sdk.connection.ConnectionParams
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PrinterStandIn
import standin.ShadowPdfRenderer
import standin.ShadowRfcommBluetoothDevice
import uts.sdk.modules.hfUxprint.ConnectOptionsJSONObject
import uts.sdk.modules.hfUxprint.PrintPdfOptions
import uts.sdk.modules.hfUxprint.SimpleOptions
import uts.sdk.modules.hfUxprint.UxError
import uts.sdk.modules.hfUxprint.UxResult
import uts.sdk.modules.hfUxprint.WriteRawOptions
import uts.sdk.modules.hfUxprint.connectByJs
import uts.sdk.modules.hfUxprint.disconnect
import uts.sdk.modules.hfUxprint.getStatus
import uts.sdk.modules.hfUxprint.info
import uts.sdk.modules.hfUxprint.printPdf
import uts.sdk.modules.hfUxprint.printSample
import uts.sdk.modules.hfUxprint.readLog
import uts.sdk.modules.hfUxprint.selfTest
import uts.sdk.modules.hfUxprint.writeRaw

/**
 * The example: this class plays the host's part (the uni-app runtime and the phone) under
 * Robolectric, calls the plug-in's functions as a script would, and prints each reply and what the
 * printer received. Then it uses the library's own entry once. Started by the README's command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRfcommBluetoothDevice::class, ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class PrinterExample {
    /**
     * One PrinterStandIn serves both the Bluetooth and the WiFi parts, and show reads and clears
     * its received bytes after every step.
     */
    private val printer = PrinterStandIn()

    private fun show(title: String, job: (ok: (UxResult) -> Unit, fail: (UxError) -> Unit) -> Unit) {
        // Stays null until a callback fires; the wait loop below ends on the first non-null value
        // and has no time limit, so a call that never answers hangs the run.
        var reply: String? = null
        job({ reply = "success: " + it.message }, { reply = "fail ${it.errCode}: " + it.errMsg })
        // Work queued on Robolectric's main looper only runs while this loop advances it in 20 ms
        // steps; the short sleep gives other threads time between steps.
        val looper = shadowOf(Looper.getMainLooper())
        while (reply == null) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        println("$title -> $reply")
        println("  printer received ${printer.received().size} bytes: " + printable(printer.receivedText().take(160)))
        // Clearing here keeps the next step's count limited to its own bytes.
        printer.clearReceived()
    }

    /**
     * Shows CRLF as the four characters \r\n and every other character outside printable ASCII
     * 32..126 as a dot, so binary commands print on one line.
     */
    private fun printable(text: String) =
        text.replace("\r\n", "\\r\\n").map { if (it.code in 32..126) it else '.' }.joinToString("")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The plug-in calls below run only after the app context, the two Bluetooth permissions,
        // an enabled adapter and the Bluetooth peer are all in place.
        UTSAndroid.setAppContext(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Registers this printer as the Bluetooth peer, the same way bluetoothLink does, before
        // connectByJs opens the link.
        PrinterStandIn.bluetooth = printer

        show("connectByJs") { ok, fail ->
            connectByJs(ConnectOptionsJSONObject().apply {
                address = "00:11:22:AA:BB:CC"
                log = true
                success = object : UTSCallback() {
                    // The callback's first argument is cast to UxResult and handed to show's ok
                    // lambda; the fail callback does the same with UxError.
                    override fun invoke(vararg args: Any?): Any? = ok(args[0] as UxResult)
                }
                this.fail = object : UTSCallback() {
                    override fun invoke(vararg args: Any?): Any? = fail(args[0] as UxError)
                }
            })
        }
        show("printSample") { ok, fail -> printSample(SimpleOptions(ok, fail)) }
        // Queued before getStatus, so the status query finds a one-byte answer waiting.
        printer.reply(byteArrayOf(0x00))
        show("getStatus") { ok, fail -> getStatus(SimpleOptions(ok, fail)) }
        show("writeRaw") { ok, fail -> writeRaw(WriteRawOptions("UFJJTlQNCg==", ok, fail)) }
        val pdf = File(app.cacheDir, "waybill.pdf")
        // A one-page PDF written as plain text; the test config installs ShadowPdfRenderer, which
        // printPdf renders it through.
        pdf.writeText("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 216 288] >> endobj\n%%EOF\n")
        show("printPdf") { ok, fail -> printPdf(PrintPdfOptions(pdf.path, 576, 800, 0, true, ok, fail)) }
        show("selfTest") { ok, fail -> selfTest(SimpleOptions(ok, fail)) }
        // info and readLog return their values directly, so they skip show and leave the received
        // buffer alone.
        println("info -> " + info())
        println("readLog ->\n" + readLog(600))
        show("disconnect") { ok, fail -> disconnect(SimpleOptions(ok, fail)) }

        // The library's own entry, as PrinterSDK's KDoc shows, over WiFi to the printer on 127.0.0.1.
        val port = printer.listen()
        // The SDK calls are suspend functions, so this part runs inside runBlocking.
        runBlocking {
            PrinterSDK.initialize(app)
            val connection = PrinterSDK.createWiFiConnection()
            println("WiFi connect -> " + connection.connect(ConnectionParams.WiFi("127.0.0.1", port)))
            val cpcl = PrinterSDK.createCpclPrinter(connection)
            cpcl.setPrintArea(0, 200, 200, 100, 1)
            cpcl.printText("HELLO", 10, 10)
            println("print -> " + cpcl.print())
            // The pause gives PrinterStandIn time to collect the CPCL page from the socket before
            // its text is shown.
            Thread.sleep(200)
            println("  printer received: " + printable(printer.receivedText()))
            connection.disconnect()
        }
        // Released last, after both the Bluetooth and the WiFi links have been disconnected.
        printer.close()
    }
}
