package com.printer.sdk.connection

import com.printer.sdk.model.Result

/**
 * 打印机连接接口
 */
interface PrinterConnection {
    /**
     * 连接打印机
     * @param params 连接参数（WiFi/Bluetooth/USB/SerialPort）
     * @return 连接结果
     */
    suspend fun connect(params: ConnectionParams): Result<Unit>

    /**
     * 断开连接
     */
    suspend fun disconnect(): Result<Unit>

    /**
     * 检查连接状态
     */
    fun isConnected(): Boolean

    /**
     * 写入数据到打印机
     * @param data 要发送的数据
     * @return 写入结果
     */
    suspend fun write(data: ByteArray): Result<Unit>

    /**
     * 从打印机读取数据
     * @param timeout 读取超时（毫秒）
     * @return 包含读取数据的结果
     */
    suspend fun read(timeout: Long = 2000): Result<ByteArray>
}
