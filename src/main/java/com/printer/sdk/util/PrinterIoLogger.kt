/*
 * Logs raw printer reads and writes to Logcat and appends each one, with a timestamp, channel and
 * direction, to SDK_log.txt. configure sets the shared volatile context and config. logRead and
 * logWrite check their flag before log formats the bytes. Until a context is configured, only
 * Logcat gets lines.
 */
package com.printer.sdk.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 打印底层读写的 Logcat + 应用文档目录 `SDK_log.txt` 日志
 *
 * Logcat 中 [android.util.Log.DEBUG] 行格式为 **`READ:` / `WRITE:` + 内容**（十六进制字符串或 ISO-8859-1 字符串）。`SDK_log.txt` 中另含时间戳、通道与方向。
 *
 * 控制可通过 [PrinterIoLogConfig]。
 */
object PrinterIoLogger {

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var config = PrinterIoLogConfig()

    /**
     * 在应用初始化后调用一次，避免文件日志因无 [Context] 而空转。
     * 并更新日志配置。
     */
    fun configure(context: Context?, config: PrinterIoLogConfig) {
        // Keeps the application context rather than the given one, so a short-lived context is not
        // retained.
        this.appContext = context?.applicationContext
        this.config = config
    }

    fun logRead(channel: String, data: ByteArray) {
        if (!config.enableReadLog) return
        log("READ", channel, data)
    }

    fun logWrite(channel: String, data: ByteArray) {
        if (!config.enableWriteLog) return
        log("WRITE", channel, data)
    }

    private fun log(direction: String, channel: String, data: ByteArray) {
        // Empty payloads produce no line in Logcat or in the file.
        if (data.isEmpty()) return
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // ISO-8859-1 maps each byte to exactly one character, so no byte is dropped or replaced.
        val text = if (config.logAsHexString) ByteUtils.bytesToHexString(data) else String(data, Charsets.ISO_8859_1)
        Log.d(channel, "$direction:$text")
        val line = "$ts [$channel] $direction $text\n"
        // File errors are swallowed here, after the Logcat line has already been written.
        try {
            val file = resolveLogFile() ?: return
            file.parentFile?.mkdirs()
            file.appendText(line)
        } catch (_: Exception) {
        }
    }

    private const val LOG_FILE_NAME = "SDK_log.txt"

    private fun resolveLogFile(): File? {
        val ctx = appContext ?: return null
        // Falls back to internal storage when getExternalFilesDir returns null.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: ctx.filesDir
        return File(dir, LOG_FILE_NAME)
    }
}
