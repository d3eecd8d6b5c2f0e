package com.printer.sdk.util

/**
 * 打印读写日志开关（Logcat 与文件日志，见 [PrinterIoLogger]）
 */
data class PrinterIoLogConfig(
    val enableReadLog: Boolean = true,
    val enableWriteLog: Boolean = true,
    /** true：十六进制字符串；false：按 `ISO_8859_1` 解码 */
    val logAsHexString: Boolean = true,
    /** Socket port logging; [com.printer.sdk.PrinterSDK.initialize] copies it unchanged. */
    val enableSocketPortLog: Boolean = false,
)
