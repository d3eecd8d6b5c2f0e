// Shadow used under Robolectric, which leaves BluetoothDevice.createInsecureRfcommSocketToServiceRecord
// unshadowed: the socket it hands out is attached to the printer stand-in in PrinterStandIn.bluetooth.
package standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class ShadowRfcommBluetoothDevice : ShadowBluetoothDevice() {

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // A new socket each time: the socket that ShadowBluetoothDevice keeps stays closed after a
        // disconnect.
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        PrinterStandIn.bluetooth?.attach(socket)
        return socket
    }
}
