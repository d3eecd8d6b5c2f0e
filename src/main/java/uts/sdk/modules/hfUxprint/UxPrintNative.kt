/*
 * Wraps a Bluetooth label printer SDK behind one singleton whose public calls return at once and
 * report back through string callbacks. Most printer actions go through run, which launches
 * runTask on a main-thread coroutine scope. The object's fields hold the state these calls share:
 * the printer and connection, a connection generation, a command count, the last-activity time and
 * the log offsets. jobLock makes the idle watchdog wait for any current holder before it closes
 * the connection. Helpers render PDF pages to bitmaps, check MAC addresses, turn SDK errors and
 * status into Chinese messages, and forward log lines to a main-thread callback.
 */
package uts.sdk.modules.hfUxprint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.printer.sdk.CpclPrinter
import com.printer.sdk.PrinterSDK
import com.printer.sdk.connection.BluetoothConnection
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.DitheringAlgorithm
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.Result
import com.printer.sdk.util.PrinterIoLogConfig
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object UxPrintNative {
    const val VERSION = "1.0.0"
    const val SETTLE_MS = 800L
    /**
     * Sets the width of the test strip. renderPages takes its bounds from its callers instead.
     */
    const val MAX_PAGE_WIDTH = 576
    const val MAX_PAGE_HEIGHT = 2400
    const val DEFAULT_THRESHOLD = 170

    internal const val TAG = "HfUxPrint"
    /**
     * Used with the 72-point PDF unit to cap upscaling at 203/72, about 2.82 times.
     */
    private const val PRINTER_DPI = 203.0
    /**
     * Pages after this many are never rendered and raise no error.
     */
    private const val MAX_PAGES = 20
    internal const val CLOSE_DELAY_MS = 10_000L
    /**
     * Serves as both the watchdog's sleep interval and its idle limit. As a result, an idle
     * connection is closed somewhere between 60 and about 120 seconds after the last activity.
     */
    internal const val IDLE_CLOSE_MS = 60_000L

    /**
     * Marked volatile because setLogger and log may run on different threads.
     */
    @Volatile private var logger: ((String) -> Unit)? = null

    /**
     * The SupervisorJob keeps one failed task from cancelling the others. Dispatchers.Main makes
     * each launched task start on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The watchdog takes this lock before closing, so the close waits until any current holder
     * releases it.
     */
    internal val jobLock = Mutex()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var initialized = false
    // SDK 的日志是否开着
    private var logging = false

    internal var address = ""
    /**
     * Cleared by closeConnection. printer() returns it only while the connection also reports that
     * it is connected.
     */
    internal var printer: CpclPrinter? = null
    @Volatile internal var connection: BluetoothConnection? = null

    // 成功执行的指令数
    internal var commands = 0

    // 连接代数，用来识别过期的任务
    @Volatile internal var generation = 0
    /**
     * Uses the elapsedRealtime clock, so changes to the wall clock do not affect idle timing.
     */
    internal var lastActive = 0L
    internal var watchdog: Job? = null

    // SDK 的日志从哪个字节开始是这次连接的，前面的都是旧的
    internal var logFile: File? = null
    /**
     * A byte offset into logFile. readLog ignores every byte before it.
     */
    internal var logStart = 0L

    /**
     * touchSdk forces the SDK class to load. If the SDK is absent, the resulting
     * NoClassDefFoundError is rethrown with the hint produced by describe.
     */
    fun version(): String {
        try {
            touchSdk()
            return VERSION
        } catch (e: Throwable) {
            throw IllegalStateException(describe(e))
        }
    }

    // 引用一下 SDK，看有没有真的打包进来
    private fun touchSdk(): String {
        return PrinterSDK::class.java.name
    }

    fun connected(): Boolean {
        // Comparing with true makes a null connection count as disconnected.
        return connection?.isConnected() == true
    }

    // 日志回调，原生日志同时转给它；传 null 就不再转
    fun setLogger(callback: ((String) -> Unit)?) {
        logger = callback
    }

    fun info(): String {
        val state = if (connected()) "已连接" else "未连接"
        val addr = if (address.isEmpty()) "未设置" else address
        return "官方SDK封装 $VERSION，打印机 $addr，连接 $state"
    }

    /**
     * A repeat call runs PrinterSDK.initialize again only when the logging flag differs from the
     * last call.
     */
    fun init(context: Context, logEnabled: Boolean) {
        // 已初始化且日志开关没变时不用重来
        if (initialized && logging == logEnabled) return

        val ctx = context.applicationContext
        PrinterSDK.initialize(ctx, logEnabled, PrinterIoLogConfig(true, true, false))
        initialized = true
        logging = logEnabled
        // 日志关闭时不读日志文件
        logFile = if (logEnabled) sdkLogFile(ctx) else null
    }

    // 读取这次连接之后 SDK 写的日志，最多取末尾 maxChars 个字符；读不了就返回空串
    fun readLog(maxChars: Int): String {
        // Returns empty until init has set logFile with logging enabled.
        val file = logFile ?: return ""
        return try {
            val total = file.length()
            val from = logStart  // 只要这次连接写的部分
            // Also returns empty if the file has shrunk below logStart.
            if (total <= from) return ""
            // Example: a 5000-byte file with logStart 1000 and maxChars 1500 gives take =
            // min(4000, 1500) = 1500, so the read covers bytes 3500 to 5000. A negative maxChars
            // becomes 0, which gives an empty string.
            val take = min(total - from, max(maxChars, 0).toLong()).toInt()
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(total - take)
                val data = ByteArray(take)
                raf.readFully(data)
                // 日志里可能有二进制字节，把不能看的改成点
                String(data, Charsets.ISO_8859_1).printable()
            }
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * connectTask(...) is evaluated on the calling thread when connect is called. Only the block
     * it returns runs inside the coroutine.
     */
    fun connect(context: Context, mac: String, logEnabled: Boolean, settleMs: Int, callback: (String) -> Unit) {
        run(callback, "连接打印机", connectTask(context, logEnabled, mac, settleMs))
    }

    // 断开在协程里执行，带上当前代数
    fun disconnect(callback: (String) -> Unit) {
        // Read before the launch, so the generation passed is the one current when disconnect was
        // called, not when the coroutine runs.
        val mine = generation
        scope.launch { disconnectTask(callback, mine) }
    }

    fun printSample(callback: (String) -> Unit) {
        run(callback, "测试页", printSampleTask())
    }

    fun printPdf(path: String, maxWidth: Int, maxHeight: Int, threshold: Int, dither: Boolean, callback: (String) -> Unit) {
        run(callback, "打印面单", printPdfTask(maxWidth, maxHeight, threshold, dither, path))
    }

    fun selfTest(callback: (String) -> Unit) {
        run(callback, "自检页", selfTestTask())
    }

    fun getStatus(callback: (String) -> Unit) {
        run(callback, "查询打印机状态", statusTask())
    }

    fun writeRaw(base64: String, callback: (String) -> Unit) {
        run(callback, "发送原始数据", writeRawTask(base64))
    }

    // 所有打印机操作都从这里启动
    private fun run(callback: (String) -> Unit, title: String, block: suspend () -> String) {
        scope.launch { runTask(title, callback, block) }
    }

    // 取当前打印机，未连接时报错
    internal fun printer(): CpclPrinter {
        // Each successful fetch calls touch, so it counts as activity and delays the idle close.
        val current = printer
        if (current == null || !connected()) throw IOException("打印机未连接")
        touch()
        return current
    }

    // 停掉看门狗，清掉连接和打印机，再断开蓝牙
    internal suspend fun closeConnection() {
        // The fields are cleared before disconnect is attempted. Because of this, connected() is
        // false and printer() throws even if disconnect throws.
        watchdog?.cancel()
        watchdog = null
        val old = connection
        connection = null
        printer = null
        if (old != null) {
            try {
                old.disconnect()
            } catch (e: Throwable) {
                // 断开出错只记日志
                Log.w(TAG, "断开时出错", e)
            }
        }
    }

    internal fun touch() {
        lastActive = SystemClock.elapsedRealtime()
    }

    // 空闲太久就自动断开
    internal fun startWatchdog() {
        watchdog?.cancel()
        watchdog = scope.launch {
            while (true) {
                delay(IDLE_CLOSE_MS)
                val idle = SystemClock.elapsedRealtime() - lastActive
                // 没连接或还没空闲够，下一轮再看
                if (!connected() || idle < IDLE_CLOSE_MS) continue
                jobLock.withLock { closeConnection() }
                return@launch
            }
        }
    }

    // 抖动用扩散算法，否则按阈值二值化
    internal fun imageOptions(threshold: Int, dither: Boolean): ImageOptions {
        // The threshold is passed whether or not dithering is chosen.
        val algorithm = if (dither) DitheringAlgorithm.DIFFUSION else DitheringAlgorithm.THRESHOLD
        return ImageOptions(algorithm, threshold, CompressionType.NONE, null)
    }

    // 失败就抛异常，成功就计数
    internal fun checked(result: Result<Unit>, step: String) {
        // Example: a failed step "打印" yields "打印失败(打印机回应超时 [...])". Only successful results
        // increment commands and refresh lastActive.
        if (result is Result.Failure) throw IOException("${step}失败(${describeError(result.error)})")
        commands++
        touch()
    }

    // 接受小写和连字符分隔的 MAC，统一成标准写法
    @Throws(IOException::class)
    internal fun normalizeAddress(mac: String): String {
        // Example: " aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF". Hyphens are replaced only
        // when no colon is present, so an address with mixed separators fails the pattern.
        var value = mac.trim()
        if (value.isEmpty()) throw IOException("没有打印机蓝牙地址")
        if (!value.contains(':')) {
            value = value.replace('-', ':')
        }
        value = value.uppercase()
        if (!Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(value)) {
            throw IOException("打印机蓝牙地址格式不对: $mac")
        }
        return value
    }

    // 连不上的时候，把最可能的原因一起说了
    internal fun describeError(error: PrinterError): String {
        // A null or blank SDK message falls back to the error's class name.
        val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        return when (error) {
            is PrinterError.NotConnectedError ->
                "连接已断开，打印机关机或超出范围 [$message]"
            is PrinterError.TimeoutError ->
                "打印机回应超时 [$message]"
            is PrinterError.ConnectionError ->
                connectHint(message)
            else -> message
        }
    }

    private fun connectHint(message: String): String {
        // The checks run in order, so a message containing both "not enabled" and "address" gets
        // the Bluetooth-off hint.
        val text = message.lowercase()
        return when {
            "not enabled" in text -> "手机蓝牙没有打开 [$message]"
            "not supported" in text -> "这台手机不支持蓝牙 [$message]"
            "address" in text -> "打印机蓝牙地址不对 [$message]"
            else -> "连不上打印机，请确认已开机、在范围内、没有被其他手机或 APP 连着 [$message]"
        }
    }

    // 看不出哪里不对的，报出异常原文，别留一句“失败”
    internal fun describe(e: Throwable): String {
        // Missing classes and missing permission get fixed hints. Any other error yields its
        // message, or its class name when the message is blank.
        return when (e) {
            is NoClassDefFoundError, is ClassNotFoundException ->
                "基座里没有官方SDK的类，请重新制作自定义基座 [${e.message}]"
            is SecurityException ->
                "没有蓝牙权限 [${e.message}]"
            else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        }
    }

    // 把状态各项拼成一句话
    internal fun describeStatus(s: PrinterStatus): String {
        // Example: an online printer that is out of paper, with temperature 41.7, gives "打印机状态:
        // 在线，缺纸，温度 41". toInt drops any fractional part.
        val parts = ArrayList<String>()
        parts.add(if (s.isOnline) "在线" else "离线")
        if (s.isPaperOut) parts.add("缺纸")
        if (s.isPaperNearEnd) parts.add("纸将尽")
        if (s.isCoverOpen) parts.add("开盖")
        if (s.isCutterError) parts.add("切刀错误")
        if (s.isVoltageError) parts.add("电压异常")
        if (s.isOverheating) parts.add("过热")
        if (s.isPrinting) parts.add("打印中")
        if (s.isError) parts.add("有错误")
        s.temperature?.let { parts.add("温度 ${it.toInt()}") }
        s.batteryLevel?.let { parts.add("电量 ${it.toInt()}") }
        return "打印机状态: " + parts.joinToString("，")
    }

    // 按给定尺寸把每一页渲染成位图，最多 MAX_PAGES 页，放大不超过打印机的 DPI
    internal fun renderPages(path: String, maxWidth: Int, maxHeight: Int): List<Bitmap> {
        // A path that matches no file fails before anything is opened.
        val file = locateFile(path) ?: throw IOException("面单文件不存在: $path")
        val result = ArrayList<Bitmap>()
        var descriptor: ParcelFileDescriptor? = null
        var pdf: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pdf = PdfRenderer(descriptor)
            val count = min(pdf.pageCount, MAX_PAGES)
            if (count == 0) throw IOException("面单 PDF 没有页面")

            for (index in 0 until count) {
                page = pdf.openPage(index)
                // PDF 以 72 点每英寸计
                val fitScale = min(
                    min(maxWidth.toDouble() / page.width, PRINTER_DPI / 72),
                    maxHeight.toDouble() / page.height
                )
                // The min clamps any rounding overshoot. The max keeps the size at least 1,
                // because createBitmap rejects zero sizes.
                val width = max(1, min(maxWidth, (page.width * fitScale).roundToInt()))
                val height = max(1, min(maxHeight, (page.height * fitScale).roundToInt()))

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Pre-filling with white means areas the page leaves unpainted become white rather
                // than transparent.
                bitmap.eraseColor(Color.WHITE)
                val matrix = Matrix().apply { setScale(fitScale.toFloat(), fitScale.toFloat()) }
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage. Nulling it stops the finally block from closing it twice.
                page.close()
                page = null
                result.add(bitmap)
            }
        } catch (e: Throwable) {
            // On failure, every bitmap already rendered is recycled, so the caller gets none. On
            // success, the caller owns the returned bitmaps.
            for (bitmap in result) bitmap.recycle()
            throw e
        } finally {
            closeQuietly("页面") { page?.close() }
            closeQuietly("PDF") { pdf?.close() }
            closeQuietly("文件") { descriptor?.close() }
        }
        return result
    }

    // 关资源不能影响正事，关不了就记一行
    private fun closeQuietly(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Log.w(TAG, "关闭${name}出错", e)
        }
    }

    private fun locateFile(path: String): File? {
        var clean = path.trim()
        if (clean.startsWith("file://")) clean = clean.substring(7)
        val direct = File(clean)
        if (direct.isFile) return direct

        val decoded = Uri.decode(clean)
        if (decoded != clean) {
            val file = File(decoded)
            if (file.isFile) return file
        }
        return null
    }

    // 画一条 576 点宽的测试条：上下各一排细竖线，中间一行字
    internal fun sampleStrip(): Bitmap {
        val width = MAX_PAGE_WIDTH
        val height = 80
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        val border = Paint().apply { color = Color.BLACK }
        // Stepping by 2 draws 1-pixel bars at even x values: 288 bars in rows 0 to 20 and another
        // 288 in rows 60 to 80.
        for (x in 0 until width step 2) {
            canvas.drawRect(x.toFloat(), 0f, (x + 1).toFloat(), 20f, border)
            canvas.drawRect(x.toFloat(), (height - 20).toFloat(), (x + 1).toFloat(), height.toFloat(), border)
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 24f
            isFakeBoldText = true
        }
        // The text baseline sits at y=48, between the two bar rows.
        canvas.drawText("HM-A300E 576 DOTS CG", 8f, 48f, text)
        return bitmap
    }

    // SDK 日志文件的位置，外部文档目录不可用时退回私有目录
    private fun sdkLogFile(ctx: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: ctx.filesDir
        return File(dir, "SDK_log.txt")
    }

    // 文本里只要换行、回车和可打印字符，其他的二进制字节变成点
    private fun String.printable(): String {
        val out = StringBuilder(length)
        for (ch in this) {
            // Because ISO-8859-1 maps each byte to one char, every non-ASCII byte becomes exactly
            // one dot.
            out.append(if (ch == '\n' || ch == '\r' || ch.code in 32..126) ch else '.')
        }
        return out.toString()
    }

    internal fun log(message: String) {
        Log.i(TAG, message)
        val callback = logger ?: return
        // The callback always runs on the main thread: directly if already there, otherwise
        // through a posted message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callLogger(callback, message)
        } else {
            mainHandler.post { callLogger(callback, message) }
        }
    }

    /**
     * Exceptions from the callback are caught and logged, so a faulty callback cannot break the
     * caller or the main looper.
     */
    private fun callLogger(callback: (String) -> Unit, message: String) {
        try {
            callback(message)
        } catch (e: Throwable) {
            Log.w(TAG, "日志回调出错", e)
        }
    }
}
