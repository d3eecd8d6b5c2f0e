package com.printer.sdk.connection

import android.hardware.usb.UsbDevice

/**
 * 连接参数定义
 *
 * 支持多种连接类型：
 * - WiFi: TCP/IP 网络连接
 * - Bluetooth: 蓝牙连接
 * - USB: USB 连接
 * - SerialPort: 串行端口连接
 */
sealed class ConnectionParams {
    /**
     * Port 9100 is the usual raw TCP printing port.
     */
    data class WiFi(
        val ip: String,
        val port: Int = 9100,
        val timeout: Long = 5000  // 连接超时（毫秒）
    ) : ConnectionParams()

    data class Bluetooth(
        val address: String
    ) : ConnectionParams()

    data class USB(
        val device: UsbDevice
    ) : ConnectionParams()

    /**
     * The baud rate must match the printer's serial setting.
     */
    data class SerialPort(
        val path: String,
        val baudRate: Int = 9600
    ) : ConnectionParams()
}
