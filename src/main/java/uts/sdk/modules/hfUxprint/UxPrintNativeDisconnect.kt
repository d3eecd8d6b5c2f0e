/*
 * Closes the shared connection after a delay, holding jobLock so running work finishes first, and
 * reports the outcome through a callback string.
 */
package uts.sdk.modules.hfUxprint

import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * 延迟 10 秒后断开打印机：只关这次连接的传输。
 * 若期间已经重连（代号已变），则不关新的连接。
 * 结果经 callback 交付："0已断开" 或 "1断开打印机失败: <原因>"。
 */
internal suspend fun disconnectTask(callback: (String) -> Unit, mine: Int) {
	delay(UxPrintNative.CLOSE_DELAY_MS)
	// reason is null on success, else the caught error, which picks the reply sent to the
	// callback.
	val reason = try {
		UxPrintNative.jobLock.withLock { // 等跑完了再断,别切断进行中的写
			// mine!=generation :这次连接早被重连换代,现在关掉的是新连接
			if (mine == UxPrintNative.generation) UxPrintNative.closeConnection()
		}
		null
	} catch (e: Throwable) {
		Log.e(UxPrintNative.TAG, "断开打印机 失败", e)
		e
	}
	callback(reason?.let { "1断开打印机失败: ${UxPrintNative.describe(it)}" } ?: "0已断开")
}
