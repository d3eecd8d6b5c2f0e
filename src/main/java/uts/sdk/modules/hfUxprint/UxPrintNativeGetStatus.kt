/*
 * Queries the shared printer for its status and turns the SDK Result into a string starting with
 * 0, or throws IOException.
 */
package uts.sdk.modules.hfUxprint

import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.Result

import java.io.IOException

internal fun statusTask(): suspend () -> String = ::uxPrintNativeGetStatus

/**
 * 查询打印机状态，返回 "0<状态描述>"。
 * 打印机没有回应时读到的是空回复，按未连接报告为 "0打印机状态: 离线"；
 * 只有查询本身失败时才抛出 IOException。
 */
internal suspend fun uxPrintNativeGetStatus(): String {
	val result = UxPrintNative.printer().getStatus()
	if (result is Result.Failure) throw IOException("打印机没有回应(${UxPrintNative.describeError(result.error)})")
	// A success that carries anything other than a PrinterStatus, such as null data, also throws,
	// quoting the raw result.
	return when (val data = (result as? Result.Success<*>)?.data) {
		is PrinterStatus -> "0${UxPrintNative.describeStatus(data)}"
		else -> throw IOException("读取打印机状态失败: $result")
	}
}
