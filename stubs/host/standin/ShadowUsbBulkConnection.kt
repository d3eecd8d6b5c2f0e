// Shadow used under Robolectric, whose ShadowUsbDeviceConnection sends every bulk transfer out,
// whatever the endpoint's direction: here a transfer on an IN endpoint takes the bytes that the
// printer stand-in sends, and the connection is attached to PrinterStandIn.usb when the host claims
// its interface.
package standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowUsbBulkConnection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var realConnection: UsbDeviceConnection
    private val incoming = LinkedBlockingQueue<Byte>()

    /** What the device sends to the host. */
    val deviceOutput = object : OutputStream() {
        override fun write(b: Int) {
            incoming.add(b.toByte())
        }
    }

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        // The pipe for outgoing data is made when the interface is claimed.
        val claimed = super.claimInterface(intf, force)
        PrinterStandIn.usb?.attach(realConnection)
        return claimed
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        buffer[0] = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        var count = 1
        while (count < length) {
            buffer[count] = incoming.poll() ?: break
            count++
        }
        return count
    }
}
