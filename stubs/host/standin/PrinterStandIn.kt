// Stand-in for the printer (a device), used under Robolectric by the tests and the example. It
// keeps every byte it receives and answers with the reply bytes that its user sets. It is reached
// over a loopback TCP port (WiFi), over the Bluetooth socket that ShadowRfcommBluetoothDevice hands
// out, and over USB through Robolectric's ShadowUsbDeviceConnection (ShadowUsbBulkConnection).
package standin

import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows
import org.robolectric.shadow.api.Shadow

class PrinterStandIn : Closeable {
    private val receivedBytes = ByteArrayOutputStream()
    private val replies = LinkedBlockingQueue<(ByteArray) -> List<ByteArray>>()
    private var server: ServerSocket? = null
    @Volatile private var input: InputStream? = null
    @Volatile private var output: OutputStream? = null
    @Volatile private var closed = false

    /** Every byte received so far. */
    fun received(): ByteArray = synchronized(receivedBytes) { receivedBytes.toByteArray() }

    fun receivedText(): String = String(received(), Charsets.ISO_8859_1)

    fun clearReceived() = synchronized(receivedBytes) { receivedBytes.reset() }

    /** Queues a reply, sent when the next data arrives; its parts go out 50 ms apart. */
    fun reply(vararg parts: ByteArray) {
        replies.add { parts.toList() }
    }

    /** Queues a reply made from the data that arrives next, as a printer echoes a request's id. */
    fun replyTo(answer: (request: ByteArray) -> ByteArray) {
        replies.add { listOf(answer(it)) }
    }

    /** Sends [bytes] at once, unasked. */
    fun send(bytes: ByteArray) {
        val out = output ?: throw IOException("no host attached")
        out.write(bytes)
        out.flush()
    }

    /** Listens on a loopback TCP port, as a WiFi printer does; returns the port. */
    fun listen(): Int {
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "printer-tcp") {
            while (!closed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                serve(client.getInputStream(), client.getOutputStream())
            }
        }
        return socket.localPort
    }

    /** Takes the streams of a Bluetooth socket that the host opens. */
    fun attach(socket: BluetoothSocket) {
        val shadow = Shadows.shadowOf(socket)
        serve(shadow.outputStreamSink, shadow.inputStreamFeeder)
    }

    /** Takes the bulk endpoints of a USB connection that the host opens (ShadowUsbBulkConnection). */
    fun attach(connection: UsbDeviceConnection) {
        val shadow = Shadow.extract<ShadowUsbBulkConnection>(connection)
        serve(shadow.outgoingDataStream, shadow.deviceOutput)
    }

    /** Stops taking data, as a printer that drops the link: the host's next write fails. */
    fun cut() {
        input?.close()
    }

    private fun serve(input: InputStream, out: OutputStream) {
        this.input = input
        output = out
        thread(isDaemon = true, name = "printer-read") {
            val buffer = ByteArray(8192)
            while (!closed) {
                val count = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    // A pipe whose writing thread has ended says so until another thread writes.
                    if (e.message?.contains("closed", ignoreCase = true) == true) break
                    Thread.sleep(20)
                    continue
                }
                if (count < 0) break
                synchronized(receivedBytes) { receivedBytes.write(buffer, 0, count) }
                val parts = replies.poll()?.invoke(buffer.copyOf(count)) ?: continue
                parts.forEachIndexed { index, part ->
                    if (index > 0) Thread.sleep(50)
                    out.write(part)
                    out.flush()
                }
            }
        }
    }

    override fun close() {
        closed = true
        server?.close()
        if (bluetooth === this) bluetooth = null
        if (usb === this) usb = null
    }

    companion object {
        /** The printer that Bluetooth sockets opened from now on reach. */
        @Volatile var bluetooth: PrinterStandIn? = null

        /** The printer that USB connections claimed from now on reach. */
        @Volatile var usb: PrinterStandIn? = null
    }
}
