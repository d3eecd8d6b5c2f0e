/*
 * Decodes a Base64 payload and writes the bytes to the shared connection, reporting bad Base64,
 * empty data, no connection or a failed write as IOException; on success it increments commands
 * and calls touch.
 */
package uts.sdk.modules.hfUxprint

import android.util.Base64
import com.printer.sdk.model.Result
import java.io.IOException

/**
 * Returns a deferred task, so decoding and writing happen only when it is invoked.
 */
internal fun writeRawTask(base64: String): suspend () -> String = { writeRawData(base64) }

/**
 * 把 Base64 编码的原始字节解码后原样写入打印机。
 */
internal suspend fun writeRawData(base64: String): String {
	val data = try {
		// Base64.decode 在解码出错时抛 IllegalArgumentException。
		Base64.decode(base64, Base64.NO_WRAP)
	} catch (e: IllegalArgumentException) {
		throw IOException("数据不是合法的 Base64")
	}
	if (data.size == 0) {
		throw IOException("数据为空")
	}
	val conn = UxPrintNative.connection ?: throw IOException("打印机未连接")
	val r = conn.write(data)
	if (r is Result.Failure) throw IOException(UxPrintNative.describeError(r.error))
	UxPrintNative.commands++
	UxPrintNative.touch()
	return "0已写入 ${data.size} 字节"
}
