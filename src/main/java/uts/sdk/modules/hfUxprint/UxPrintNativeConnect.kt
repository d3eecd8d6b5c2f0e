/*
 * Opens a Bluetooth link to a printer and publishes it through the shared UxPrintNative state,
 * which the disconnect, status and watchdog code read later. connectTask only packages the call as
 * a suspend lambda for a caller to run. If connect fails, the IOException is thrown after the old
 * connection was already closed, and the new link is never stored.
 */
package uts.sdk.modules.hfUxprint

import android.content.Context
import android.os.SystemClock

import com.printer.sdk.CpclPrinter
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.connection.ConnectionParams
import com.printer.sdk.model.Result

import java.io.IOException

import kotlinx.coroutines.delay

internal fun connectTask(context: Context, logEnabled: Boolean, mac: String, settleMs: Int): suspend () -> String =
	{ uxPrintNativeConnect(context, logEnabled, mac, settleMs) }

/**
 * 连接打印机：先规范化地址（见 normalizeAddress），关掉旧连接，再建立新的蓝牙连接。
 *
 * 返回：成功 >>> "0已连接 <mac>，连接用时 <N> 毫秒"；失败时抛出异常
 */
internal suspend fun uxPrintNativeConnect(context: Context, logEnabled: Boolean, mac: String, settleMs: Int): String {
	UxPrintNative.init(context, logEnabled)
	val address = UxPrintNative.normalizeAddress(mac)
	val t0 = SystemClock.elapsedRealtime()

	// 换一代号：之前排队的断开请求看到代号变了就不再关新连接
	UxPrintNative.generation++
	UxPrintNative.closeConnection()
	val connection = BluetoothConnection()
	val r = connection.connect(ConnectionParams.Bluetooth(address))
	if (r is Result.Failure) throw IOException(UxPrintNative.describeError(r.error))

	UxPrintNative.connection = connection
	UxPrintNative.printer = CpclPrinter(connection)

	UxPrintNative.address = address
	UxPrintNative.commands = 0
	UxPrintNative.logFile?.let { UxPrintNative.logStart = it.length() } // 本次连接之后才写日志

	// Elapsed covers only the connect call, not the settle wait; a settleMs of 0 or below falls
	// back to SETTLE_MS.
	val elapsed = SystemClock.elapsedRealtime() - t0
	val settle = if (settleMs > 0) settleMs.toLong() else UxPrintNative.SETTLE_MS // 给通道定型一点时间,别咬着就写

	delay(settle)
	// Stamped after the settle wait, so the watchdog's idle time counts from the end of the delay.
	UxPrintNative.lastActive = SystemClock.elapsedRealtime()
	UxPrintNative.startWatchdog()
	return "0已连接 $address，连接用时 $elapsed 毫秒"
}
