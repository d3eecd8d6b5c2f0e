/*
 * Polls every ten seconds and closes the shared printer connection once UxPrintNative.lastActive
 * is IDLE_CLOSE_MS old.
 */
package uts.sdk.modules.hfUxprint

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay

/**
 * 空闲自动断开的看门狗:每 10 秒 tick 一次,空闲超过 60 秒就断开并退出;
 * 连接已为 null 时直接退出。
 */
internal suspend fun runWatchdog() {
	while (true) {
		delay(10000L)
		// 连接已关闭,这一轮看门狗结束。
		val conn = UxPrintNative.connection ?: return
		if (SystemClock.elapsedRealtime() - UxPrintNative.lastActive >= UxPrintNative.IDLE_CLOSE_MS) {
			// 先把状态清掉再关。
			UxPrintNative.connection = null
			UxPrintNative.printer = null
			UxPrintNative.watchdog = null
			try {
				conn.disconnect()
			} catch (t: Throwable) {
				Log.w(UxPrintNative.TAG, "空闲断开时出错", t)
			}
			UxPrintNative.log("空闲超过 60 秒，已自动断开打印机")
			return
		}
	}
}
