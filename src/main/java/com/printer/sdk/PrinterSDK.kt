package com.printer.sdk

import android.content.Context
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.connection.USBConnection
import com.printer.sdk.connection.WiFiConnection
import com.printer.sdk.util.PrinterIoLogConfig
import com.printer.sdk.util.PrinterIoLogger

/**
 * PrinterSDK — 打印机SDK入口类
 *
 * ## 使用方式
 *
 * ```kotlin
 * // 1. 初始化
 * PrinterSDK.initialize(context)
 *
 * // 1.1 可选：开启 IO 日志（默认关闭）
 * PrinterSDK.initialize(context, enableIoLog = true)
 *
 * // 2. 创建连接
 * val connection = PrinterSDK.createBluetoothConnection()
 *     // 或 createUSBConnection() / createWiFiConnection()
 *
 * // 3. 选择打印机指令集
 * val printer = PrinterSDK.createEscPrinter(connection) // ESC/POS
 *     // 或 createTsplPrinter(connection) // TSPL
 *     // 或 createZplPrinter(connection) // ZPL
 *     // 或 createCpclPrinter(connection) // CPCL
 * ```
 */
object PrinterSDK {

    /**
     * Null until initialize runs; a later call replaces it.
     */
    private var context: Context? = null

    /** 初始化 SDK */
    fun initialize(
        applicationContext: Context,
        enableIoLog: Boolean = false,
        ioLogConfig: PrinterIoLogConfig = PrinterIoLogConfig(),
    ) {
        // Only the application context is stored, so an Activity passed in is not retained.
        val appContext = applicationContext.applicationContext
        this.context = appContext
        // enableIoLog 为 true 时，若 ioLogConfig 未开启读写日志则同时开启读写；为 false 时全部关闭。
        val mergedConfig = if (enableIoLog) {
            // Explicit read or write choices are kept; only when both are off are both turned on.
            // Socket port logging is copied unchanged from ioLogConfig.
            ioLogConfig.copy(
                enableReadLog = ioLogConfig.enableReadLog ||
                    (!ioLogConfig.enableReadLog && !ioLogConfig.enableWriteLog),
                enableWriteLog = ioLogConfig.enableWriteLog ||
                    (!ioLogConfig.enableReadLog && !ioLogConfig.enableWriteLog),
            )
        } else {
            // When logging is off, the passed ioLogConfig is ignored entirely.
            PrinterIoLogConfig(
                enableReadLog = false,
                enableWriteLog = false,
                enableSocketPortLog = false,
            )
        }
        // Runs on every initialize, so a repeated call reconfigures logging.
        PrinterIoLogger.configure(
            appContext,
            mergedConfig,
        )
    }

    /**
     * Throws IllegalStateException until initialize has run; of these factories only
     * createUSBConnection depends on it.
     */
    internal fun getContext(): Context {
        return context ?: throw IllegalStateException(
            "PrinterSDK not initialized. Call PrinterSDK.initialize() first.",
        )
    }

    // ==================== 连接工厂 ====================

    /** 创建蓝牙连接 */
    fun createBluetoothConnection(): PrinterConnection = BluetoothConnection()

    /** 创建 USB 连接（自动注入 Context，无需传参） */
    fun createUSBConnection(): PrinterConnection = USBConnection(getContext())

    /** 创建 WiFi 连接 */
    fun createWiFiConnection(): PrinterConnection = WiFiConnection()

    // ==================== 打印机工厂 ====================

    fun createPrinterCommon(connection: PrinterConnection): CommonPrinter = CommonPrinter(connection)

    /** 创建 ESC/POS 打印机 */
    fun createEscPrinter(connection: PrinterConnection): EscPrinter {
        return EscPrinter(connection)
    }

    /** 创建 TSPL 打印机 */
    fun createTsplPrinter(connection: PrinterConnection): TsplPrinter {
        return TsplPrinter(connection)
    }

    /** 创建 ZPL 打印机 */
    fun createZplPrinter(connection: PrinterConnection): ZplPrinter {
        return ZplPrinter(connection)
    }

    /** 创建 CPCL 打印机 */
    fun createCpclPrinter(connection: PrinterConnection): CpclPrinter {
        return CpclPrinter(connection)
    }
}
