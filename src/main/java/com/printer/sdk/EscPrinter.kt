/*
 * Wraps a printer connection in a coroutine-based command API: each method asks
 * ESCCommandGenerator for bytes and sends them through a PrinterSession, returning a Result
 * instead of throwing for printer or parameter problems. Most commands are one write. The status,
 * print-result and table methods do several writes and reads inside a single session.run block.
 * Image methods first scale and threshold bitmaps with ImageProcessor before building the command.
 * A background coroutine can read the same session to parse miss-print event frames, and the text
 * encoding lives in a companion field shared by every instance.
 */
package com.printer.sdk

import android.graphics.Bitmap
import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.MissPrintEvent
import com.printer.sdk.model.MissPrintListener
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.Result
import com.printer.sdk.model.TextAlign
import com.printer.sdk.model.TextOptions
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.protocol.esc.ESCCommandGenerator
import com.printer.sdk.util.ImageProcessor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ESC printer facade.
 */
class EscPrinter(connection: PrinterConnection) {
    
    /**
     * All writes and reads go through this session; methods that need a write and its reply
     * together use session.run so the pair is handled in one block.
     */
    private val session = PrinterSession(connection)
    val generator = ESCCommandGenerator()
    
    /**
     * Holds the single running listener loop, so a new listener replaces the old one instead of
     * adding a second reader.
     */
    private var missPrintJob: Job? = null
    /**
     * SupervisorJob means a failing child does not cancel the scope itself, and Dispatchers.IO
     * suits the blocking one-second reads the listener loop makes.
     */
    private val missPrintScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Because this is in the companion object, the value is shared by every EscPrinter in the
        // process; setEncoding on one instance changes text, table and page-mode output for all of
        // them.
        private var encoding = "GBK"
    }

    /**
     * Get the underlying connection.
     */
    val connection: PrinterConnection get() = session.connection

    // =========================================================================================
    //  General Commands
    // =========================================================================================

    suspend fun beep(times: Int = 1, t1: Int = 1, t2: Int = 1) = session.write(generator.beep(times, t1, t2))
    /**
     * Each of these one-line commands builds its bytes with the generator and sends them in one
     * session.write, returning that write's Result unchanged.
     */
    suspend fun checkMissPrintEnd() = session.write(generator.checkMissPrintEnd())
    suspend fun cleanMissPrintData() = session.write(generator.cleanMissPrintData())
    suspend fun clearPageModeData() = session.write(generator.clearPageModeData())
    suspend fun cutPaper(partial: Boolean = false) = session.write(generator.cutPaper(partial))
    suspend fun drawPageLine(x1: Int, y1: Int, x2: Int, y2: Int, lineWidth: Int) = session.write(generator.drawPageLine(x1, y1, x2, y2, lineWidth))
    suspend fun drawPageRectangle(x: Int, y: Int, width: Int, height: Int, lineWidth: Int) = session.write(generator.drawPageRectangle(x, y, width, height, lineWidth))
    suspend fun feedPaper(lines: Int = 1) = session.write(generator.feedPaper(lines))
    
    /**
     * Waits up to [timeout] ms for a "print_end" report from the printer.
     * Returns 0 when it arrives, -2 on timeout.
     */
    suspend fun getPrintResult(timeout: Long): Result<Int> = session.run { conn ->
        val startTime = System.currentTimeMillis()
        // Reads are capped at 1000 ms each so the deadline is checked often; for timeout = 2500
        // the waits are about 1000, 1000 and then 500. A timeout of zero or less skips the loop
        // and returns -2 at once.
        val timeoutTime = startTime + timeout
        
        while (System.currentTimeMillis() < timeoutTime) {
            val remaining = timeoutTime - System.currentTimeMillis()
            val waitTime = if (remaining < 1000) remaining else 1000
            
            when (val result = conn.read(waitTime)) {
                is Result.Success -> {
                    val data = result.data
                    if (data.isNotEmpty()) {
                        // The bytes are decoded with the platform default charset. Each read's
                        // bytes are searched on their own for the tag.
                        val text = String(data)
                        // Check for print_end tag
                        if (text.contains("print_end")) {
                            return@run Result.Success(0)
                        }
                    }
                }
                is Result.Failure -> {
                    // A failed read only ends the wait when the deadline has passed; before that
                    // the loop simply tries again with the remaining time.
                    if (System.currentTimeMillis() >= timeoutTime) {
                        // Timeout is reported as Success(-2), not as a Failure, so callers must
                        // check the returned number rather than the Result type.
                        return@run Result.Success(-2) // Timeout
                    }
                }
            }
            
            if (System.currentTimeMillis() >= timeoutTime) {
                return@run Result.Success(-2)
            }
        }
        
        Result.Success(-2)
    }

    /**
     * All four device-info queries wait 2000 for the reply and pass it through the same text
     * parser.
     */
    suspend fun getPrinterFirmwareVersion() = session.writeThenRead(generator.getPrinterFirmwareVersion(), 2000) { generator.parseDeviceInfoText(it) }
    suspend fun getPrinterManufacturer() = session.writeThenRead(generator.getPrinterManufacturer(), 2000) { generator.parseDeviceInfoText(it) }
    suspend fun getPrinterModel() = session.writeThenRead(generator.getPrinterModel(), 2000) { generator.parseDeviceInfoText(it) }
    suspend fun getPrinterSN() = session.writeThenRead(generator.getPrinterSN(), 2000) { generator.parseDeviceInfoText(it) }
    
    /**
     * Sends three real-time status queries in turn, reading one reply after each, and returns the
     * first write or read failure unchanged, so no partial status is ever returned.
     */
    suspend fun getStatus(): Result<PrinterStatus> = session.run { conn ->
        // 1. Realtime status 2
        conn.write(generator.getRealtimeStatus2()).let { if (it is Result.Failure) return@run it }
        // Only the first byte of each reply is used; an empty reply is treated as the byte 0
        // rather than as an error.
        val resBasic = conn.read(2000).map { it.firstOrNull() ?: 0.toByte() }
        if (resBasic is Result.Failure) return@run resBasic

        // 2. Realtime status 4
        conn.write(generator.getRealtimeStatus4()).let { if (it is Result.Failure) return@run it }
        val resError = conn.read(2000).map { it.firstOrNull() ?: 0.toByte() }
        if (resError is Result.Failure) return@run resError

        // 3. Realtime status 3
        conn.write(generator.getRealtimeStatus3()).let { if (it is Result.Failure) return@run it }
        val resSensor = conn.read(2000).map { it.firstOrNull() ?: 0.toByte() }
        if (resSensor is Result.Failure) return@run resSensor
        
        // The arguments go in the order basic, sensor, error, which differs from the query order
        // 2, 4, 3; keep the reads and this call matched when reordering.
        Result.Success(
            generator.parseRealtimeStatuses(
                resBasic.getOrThrow(),
                resSensor.getOrThrow(),
                resError.getOrThrow()
            )
        )
    }

    suspend fun initialize() = session.write(generator.initialize())
    suspend fun openCashDrawer(drawer: Int = 1, onTime: Int = 100, offTime: Int = 200) = session.write(generator.openCashDrawer(drawer, onTime, offTime))

    // =========================================================================================
    //  Printing Content Methods
    // =========================================================================================

    suspend fun printBarcode(data: String, type: BarcodeType, options: BarcodeOptions = BarcodeOptions()) = session.write(generator.setBarcode(data, type, options))
    
    /**
     * Print an image using setImage command.
     *
     * @param bitmap Source bitmap
     * @param options Image options
     */
    suspend fun printImage(bitmap: Bitmap, options: ImageOptions = ImageOptions()): Result<Unit> {
        // Resizing, conversion and the write itself all run inside this try, so an exception from
        // any of them becomes a Failure instead of escaping to the caller.
        return try {
            // Resize if requested
            val bitmapToUse = options.maxWidth?.let {
                // With maxWidth null the original bitmap is used unchanged.
                ImageProcessor.resizeBitmap(bitmap, it)
            } ?: bitmap
            
            // Convert to monochrome data
            val monochromeData = ImageProcessor.bitmapToMonochrome(
                bitmapToUse,
                options.threshold,
                options.ditheringAlgorithm
            )
            
            // Build setImage command
            val command = generator.setImage(
                monochromeData,
                bitmapToUse.width,
                bitmapToUse.height,
                options
            )
            
            session.write(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // An IllegalStateException raised while preparing the image maps to
            // ImageProcessingFail; any other exception falls to the next branch as
            // BuildImageCommandFail.
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }
    
    /**
     * Print an image using setImage command (Monochrome data).
     */
    suspend fun printImage(
        imageData: ByteArray,
        width: Int,
        height: Int,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        return try {
            // Same error mapping as the bitmap overload, but the caller supplies already packed
            // monochrome bytes and their pixel size, so no resizing or thresholding is done.
            val command = generator.setImage(imageData, width, height, options)
            session.write(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value
                )
            )
        }
    }
    
    suspend fun printPDF417(
        data: String,
        dataColumns: Int,
        dataRows: Int,
        moduleWidth: Int,
        rowHeight: Int,
        errorMode: Int,
        errorLevel: Int,
        options: Int
    ) = session.write(generator.setPDF417(
        data, dataColumns, dataRows, moduleWidth, 
        rowHeight, errorMode, errorLevel, options
    ))
    
    suspend fun printPageModeData() = session.write(generator.printPageModeData())
    /**
     * The default is read from the shared companion field at each call, so it reflects the latest
     * setEncoding.
     */
    suspend fun printPageModeText(text: String, encoding: String = EscPrinter.encoding) = session.write(generator.setPageModeText(text, encoding))
    suspend fun printQRCode(data: String, options: QRCodeOptions = QRCodeOptions()) = session.write(generator.setQRCode(data, options))
    
    /**
     * The reset and all rows run in one session.run block. An empty list still sends the reset and
     * succeeds.
     */
    suspend fun printTable(rows: List<List<ESCCommandGenerator.TableColumn>>): Result<Unit> = session.run { conn ->
        // Reset text formatting before the rows
        val resReset = conn.write(generator.resetTextFormatting())
        if (resReset is Result.Failure) return@run resReset
        
        for (row in rows) {
            // Rows use the shared companion encoding, not a per-call value.
            val command = generator.printTableRow(row, encoding)
            val res = conn.write(command)
            // The first failing row stops the loop and is returned; rows already written have been
            // sent, so a failure means partial output.
            if (res is Result.Failure) return@run res
        }
        
        Result.Success(Unit)
    }
    
    suspend fun printText(text: String, options: TextOptions = TextOptions()) = session.write(generator.setText(text, options, encoding))
    
    /**
     * Print a two-color image (black and red) using printTwoColorImage command.
     *
     * @param blackBitmap Bitmap containing black content
     * @param redBitmap Bitmap containing red content
     * @param options Image options
     */
    suspend fun printTwoColorImage(
        blackBitmap: Bitmap,
        redBitmap: Bitmap,
        options: ImageOptions = ImageOptions()
    ): Result<Unit> {
        return try {
            // Resize both bitmaps if requested
            val blackBitmapToUse = options.maxWidth?.let {
                ImageProcessor.resizeBitmap(blackBitmap, it)
            } ?: blackBitmap
            
            // Both bitmaps are scaled with the same maxWidth before comparing sizes, so two
            // sources with equal aspect ratios can still pass the check below.
            val redBitmapToUse = options.maxWidth?.let {
                ImageProcessor.resizeBitmap(redBitmap, it)
            } ?: redBitmap
            
            // Validate bitmap dimensions match
            if (blackBitmapToUse.width != redBitmapToUse.width || 
                blackBitmapToUse.height != redBitmapToUse.height) {
                // On a size mismatch nothing is written to the printer.
                return Result.Failure(
                    PrinterError.InvalidParameterError(
                        message = "Black and red bitmaps must have the same dimensions",
                        errorCode = UXPErrorCode.TwoColorBitmapSizeMismatch.value
                    )
                )
            }
            
            // Convert both bitmaps to monochrome data
            val blackData = ImageProcessor.bitmapToMonochrome(
                blackBitmapToUse,
                options.threshold,
                options.ditheringAlgorithm
            )
            
            // Both layers use the same threshold and dithering, so their pixel grids line up for
            // the printer to overlay.
            val redData = ImageProcessor.bitmapToMonochrome(
                redBitmapToUse,
                options.threshold,
                options.ditheringAlgorithm
            )
            
            // Build printTwoColorImage command
            val command = generator.printTwoColorImage(
                blackData,
                redData,
                blackBitmapToUse.width,
                blackBitmapToUse.height
            )
            
            session.write(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value
                )
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build two-color image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildTwoColorImageCommandFail.value
                )
            )
        }
    }
    
    /**
     * Print a two-color image (black and red) using pre-converted monochrome data.
     *
     * @param blackImageData Monochrome image data for black
     * @param redImageData Monochrome image data for red
     * @param width Image width in pixels
     * @param height Image height in pixels
     */
    suspend fun printTwoColorImage(
        blackImageData: ByteArray,
        redImageData: ByteArray,
        width: Int,
        height: Int
    ): Result<Unit> {
        // Unlike the bitmap overload, this path has no try, so an exception from the generator or
        // the write reaches the caller directly.
        val command = generator.printTwoColorImage(blackImageData, redImageData, width, height)
        return session.write(command)
    }
    
    suspend fun selfTest() = session.write(generator.selfTest())
    suspend fun setAlignment(align: TextAlign) = session.write(generator.setAlignment(align))
    suspend fun setAntiSkipPrinting(enable: Boolean) = session.write(generator.setAntiSkipPrinting(enable))
    
    fun setEncoding(encoding: String) {
        // Writes the companion field, so every EscPrinter instance picks up the new value.
        EscPrinter.encoding = encoding
    }

    suspend fun setFontMultiplier(widthMultiplier: Int = 0, heightMultiplier: Int = 0) = session.write(generator.setFontMultiplier(widthMultiplier, heightMultiplier))
    suspend fun setFontStyle(isFontSmall: Boolean = false, isBold: Boolean = false, isUnderline: Boolean = false) = session.write(generator.setFontStyle(isFontSmall, isBold, isUnderline))
    suspend fun setLeftMargin(margin: Int) = session.write(generator.setLeftMargin(margin))
    suspend fun setLineSpacing(lineSpace: Int) = session.write(generator.setLineSpacing(lineSpace))
    
    /**
     * Start listening for miss-print events.
     * This runs in a separate coroutine and parses the stream.
     */
    fun setMissPrintListener(listener: MissPrintListener?) {
        // The previous loop is cancelled before anything else, so passing null just stops
        // listening.
        missPrintJob?.cancel()
        if (listener == null) return

        missPrintJob = missPrintScope.launch {
            // The buffer lives across reads, so a frame split over two reads is joined before
            // parsing.
            val buffer = ArrayDeque<Byte>()
            // The loop ends on cancellation or when the connection reports it is no longer
            // connected. Each read holds the session's lock, so a query's reply goes to the query.
            while (isActive && connection.isConnected()) {
                // Each iteration takes the session for a single read only, so other commands can
                // run between reads of the listener loop.
                when (val result = session.run { it.read(1000) }) {
                    is Result.Success -> {
                        val data = result.data
                        if (data.isNotEmpty()) {
                            for (b in data) buffer.add(b)
                            drainMissPrintEvents(buffer, listener)
                        }
                    }
                    is Result.Failure -> {
                        // Timeouts are ignored; other errors are reported.
                        if (result.error !is PrinterError.TimeoutError) {
                            // A non-timeout failure is reported but does not end the loop; only
                            // cancellation or a lost connection stops it.
                            listener.onEvent(MissPrintEvent.ERROR, null)
                        }
                    }
                }
            }
        }
    }
    
    suspend fun setPageMode() = session.write(generator.setPageMode())
    suspend fun setPageModeAbsolutePosition(xPosition: Int, yPosition: Int) = session.write(generator.setPageModeAbsolutePosition(xPosition, yPosition))
    suspend fun setPageModePrintArea(horizontal: Int, vertical: Int, width: Int, height: Int) = session.write(generator.setPageModePrintArea(horizontal, vertical, width, height))
    suspend fun setPageModePrintDirection(direction: ESCCommandGenerator.PageModeDirection) = session.write(generator.setPageModePrintDirection(direction))
    suspend fun setPrintEndSwitch(enable: Boolean) = session.write(generator.setPrintEndSwitch(enable))
    
    /**
     * The range 1..9999 is at most four decimal digits. Values outside it, such as 0 or 10000, are
     * rejected without any write.
     */
    suspend fun setPrintTaskId(taskId: Int): Result<Unit> {
        if (taskId !in 1..9999) {
            return Result.Failure(
                PrinterError.InvalidParameterError(
                    message = "Task ID must be between 1 and 9999",
                    errorCode = UXPErrorCode.TaskIdOutOfRange.value
                )
            )
        }
        return session.write(generator.setPrintTaskId(taskId))
    }
    
    suspend fun setReversePrinting(enable: Boolean) = session.write(generator.setReversePrinting(enable))
    suspend fun setStandardMode() = session.write(generator.setStandardMode())
    
    /**
     * Cancelling the whole scope also cancels any coroutine still running in it.
     */
    fun stopMissPrintListener() {
        missPrintJob?.cancel()
        missPrintJob = null
        missPrintScope.cancel()
    }
    
    /**
     * Parses as many complete frames as the buffer holds and leaves any incomplete tail for the
     * next read. Every frame begins with 0x37, and the next byte selects the event kind.
     */
    private fun drainMissPrintEvents(buffer: ArrayDeque<Byte>, listener: MissPrintListener) {
        while (buffer.size >= 2) {
            if (buffer[0] != 0x37.toByte()) {
                // Bytes before a 0x37 are dropped one at a time. For example, with 0x10 0x37 0x24
                // 0x00 in the buffer, the 0x10 is dropped first and then the remaining three bytes
                // form an END event.
                buffer.removeFirst()
                continue
            }
            when (buffer[1]) {
                0x22.toByte() -> { // finish, followed by a 4-digit ASCII id
                    // Returning here rather than consuming keeps the partial frame intact until
                    // more bytes arrive.
                    if (buffer.size < 7) return
                    buffer.removeFirst() // 0x37
                    buffer.removeFirst() // 0x22
                    // The four id bytes are read as ASCII digits; if they are not a valid number,
                    // the listener gets null as the id.
                    val idStr = ByteArray(4) { buffer.removeFirst() }.toString(Charsets.US_ASCII)
                    listener.onEvent(MissPrintEvent.FINISH, idStr.toIntOrNull())
                }
                0x23.toByte() -> { // error
                    if (buffer.size < 3) return
                    // These frames are three bytes: the 0x37, the kind byte and one more byte that
                    // is discarded.
                    repeat(3) { buffer.removeFirst() }
                    listener.onEvent(MissPrintEvent.ERROR, null)
                }
                0x24.toByte() -> { // end
                    if (buffer.size < 3) return
                    repeat(3) { buffer.removeFirst() }
                    listener.onEvent(MissPrintEvent.END, null)
                }
                0x25.toByte() -> { // clean
                    if (buffer.size < 3) return
                    repeat(3) { buffer.removeFirst() }
                    listener.onEvent(MissPrintEvent.CLEAN, null)
                }
                else -> {
                    // An unknown kind drops only the 0x37, so scanning resumes at the next byte
                    // and a real frame starting there is not lost.
                    buffer.removeFirst()
                }
            }
        }
    }
}
