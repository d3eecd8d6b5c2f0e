/*
 * Exposes printer operations that pass their options to UxPrintNative and turn its string result
 * into a success or fail callback through reply. Every asynchronous operation except disconnect
 * first calls ensureLogger, which installs a console logger once, guarded by the module-level
 * loggerReady flag. connect also needs an application context, and without one it fails at once
 * through reportNullContext. The ByJs variants copy fields out of JSON option objects and wrap
 * their UTSCallback fields in typed lambdas before calling the same functions. The synchronous
 * queries return the native values directly.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.substring

/**
 * This is set on the first ensureLogger call so the native logger is installed only once, and
 * nothing here resets it.
 */
var loggerReady = false

/** 连接打印机。 */
val connect = fun(options : ConnectOptions) {
	ensureLogger()
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) {
		reportNullContext(options.success, options.fail)
		return
	}
	// A null settleMs becomes 0, and log counts as on only when it is exactly true, so null means
	// off.
	UxPrintNative.connect(ctx, options.address, options.log == true, (options.settleMs ?: 0).toInt(), { res ->
		reply(res, options.success, options.fail)
	})
}

/** 断开当前连接。 */
val disconnect = fun(options : SimpleOptions) {
	// This does not call ensureLogger, so a disconnect on its own installs no console logger.
	UxPrintNative.disconnect({ res ->
		reply(res, options.success, options.fail)
	})
}

/** 打印样例。调用前请确认已 connect。 */
val printSample = fun(options : SimpleOptions) {
	ensureLogger()
	UxPrintNative.printSample({ res ->
		reply(res, options.success, options.fail)
	})
}

/** 打印 PDF 文件。 */
val printPdf = fun(options : PrintPdfOptions) {
	ensureLogger()
	// An unset maxWidth, maxHeight or threshold is sent as 0, and a null dither is sent as false.
	UxPrintNative.printPdf(options.path, (options.maxWidth ?: 0).toInt(), (options.maxHeight ?: 0).toInt(), (options.threshold ?: 0).toInt(), options.dither == true, { res ->
		reply(res, options.success, options.fail)
	})
}

/** 硬件自检打印。 */
val selfTest = fun(options : SimpleOptions) {
	ensureLogger()
	UxPrintNative.selfTest({ res ->
		reply(res, options.success, options.fail)
	})
}

/** 查询打印机状态。 */
val getStatus = fun(options : SimpleOptions) {
	ensureLogger()
	UxPrintNative.getStatus({ res ->
		reply(res, options.success, options.fail)
	})
}

/** 发送 base64 编码的原始数据。 */
val writeRaw = fun(options : WriteRawOptions) {
	ensureLogger()
	UxPrintNative.writeRaw(options.base64, { res ->
		reply(res, options.success, options.fail)
	})
}

/** SDK 版本号。 */
fun sdkVersion(): String {
	return UxPrintNative.version()
}

/** 当前是否与打印机保持连接。 */
fun isConnected(): Boolean {
	return UxPrintNative.connected()
}

/** 当前连接信息。 */
fun info(): String {
	return UxPrintNative.info()
}

/** 读取 SDK 内部日志（最多 maxChars 字符）。 */
fun readLog(maxChars: Number): String {
	// maxChars is truncated by toInt before it is passed on, so 10.9 becomes 10.
	return UxPrintNative.readLog(maxChars.toInt())
}

/** 设置 SDK 内部日志输出到控制台。 */
fun ensureLogger() {
	// The flag is set before setLogger runs, so a second call returns early even if setLogger
	// throws.
	if (loggerReady) { return }
	loggerReady = true
	UxPrintNative.setLogger({ line ->
		console.log(line)
	})
}

/** 把 bridge 回调（"0" 前缀为成功，其余为失败）映射到 UTS 回调。 */
fun reply(
	res : String,
	success : ((res: UxResult) -> Unit)?,
	fail : ((err: UxError) -> Unit)?
) {
	// Only a leading "0" means success, and the first character is always dropped from the
	// message. For example, "0ok" gives success with "ok", and "1busy" gives fail with code
	// 9010001 and "busy".
	val ok = res.startsWith("0")
	val msg = res.substring(1 as Number)
	if (ok) {
		// A missing callback is skipped, so a result with no matching handler is silently dropped.
		success?.invoke(UxResult(true, msg))
	} else {
		fail?.invoke(UxError(9010001, msg))
	}
}

/** 拿不到应用上下文时回报失败。 */
fun reportNullContext(
	success : ((res: UxResult) -> Unit)?,
	fail : ((err: UxError) -> Unit)?
) {
	// The leading "1" sends this message down the fail path of reply with code 9010001.
	reply("1拿不到应用上下文", success, fail)
}

fun sdkVersionByJs(): String {
	return sdkVersion()
}

fun isConnectedByJs(): Boolean {
	return isConnected()
}

fun infoByJs(): String {
	return info()
}

fun readLogByJs(maxChars: Number): String {
	return readLog(maxChars)
}

fun connectByJs(options: ConnectOptionsJSONObject) {
	// address is lateinit, so reading it before it is set throws, and connect is then never
	// called.
	connect(ConnectOptions(address = options.address, log = options.log, settleMs = options.settleMs, success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun disconnectByJs(options: SimpleOptionsJSONObject) {
	disconnect(SimpleOptions(success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun printSampleByJs(options: SimpleOptionsJSONObject) {
	printSample(SimpleOptions(success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun printPdfByJs(options: PrintPdfOptionsJSONObject) {
	// Unset numeric fields stay null here and become defaults only inside printPdf.
	printPdf(PrintPdfOptions(path = options.path, maxWidth = options.maxWidth, maxHeight = options.maxHeight, threshold = options.threshold, dither = options.dither, success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun selfTestByJs(options: SimpleOptionsJSONObject) {
	selfTest(SimpleOptions(success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun getStatusByJs(options: SimpleOptionsJSONObject) {
	getStatus(SimpleOptions(success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}

fun writeRawByJs(options: WriteRawOptionsJSONObject) {
	// base64 is passed by position as the first constructor argument of WriteRawOptions.
	writeRaw(WriteRawOptions(options.base64, success = { result: UxResult ->
		options.success?.invoke(result)
	}, fail = { e: UxError ->
		options.fail?.invoke(e)
	}))
}
