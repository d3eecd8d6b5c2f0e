package com.printer.sdk

import android.graphics.Bitmap

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.Result
import com.printer.sdk.model.TextOptions
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.protocol.common.CommonCommands
import com.printer.sdk.protocol.tspl.TSPLCommandGenerator
import com.printer.sdk.util.ImageProcessor
import kotlinx.coroutines.CancellationException

/**
 * TSPL 命令打印
 */
class TsplPrinter(
    connection: PrinterConnection,
) {
    private val session = PrinterSession(connection)
    private val commonCommands = CommonCommands(connection)
    val generator = TSPLCommandGenerator()

    // Encoding for text printing, shared by all instances (default GBK)
    companion object {
        private var encoding = "GBK"
    }

    // ==================== Connection Management Methods ====================

    /**
     * 获取当前连接
     * Get current connection
     *
     * @return 当前连接 | Current connection
     */
    fun getConnection(): PrinterConnection {
        return session.connection
    }

    // ==================== Setup Command Methods ====================

    /**
     * 设置标签尺寸
     * Set label size
     *
     * @param width 宽度 | width
     * @param height 高度 | height
     * @return Result<Unit> 操作结果
     */
    suspend fun setSize(width: Int, height: Int): Result<Unit> {
        return session.write(generator.setSize(width, height))
    }

    /**
     * 设置标签间隙
     * Set gap between labels
     *
     * @param distance 间隙距离 | gap distance
     * @param offset 偏移量（默认 0） | offset (default 0)
     */
    suspend fun setGap(distance: Int, offset: Int = 0): Result<Unit> {
        return session.write(generator.setGap(distance, offset))
    }

    /**
     * 设置黑标纸
     * Set black mark paper
     *
     * @param height 黑标高度 | black mark height
     * @param offset 偏移量（默认 0） | offset (default 0)
     */
    suspend fun setBlackMark(height: Int, offset: Int = 0): Result<Unit> {
        return session.write(generator.setBlackMark(height, offset))
    }

    /**
     * 设置黑标位置
     * Set black mark position
     *
     * @param mode 黑标模式 | black mark mode
     */
    suspend fun setBlackMarkPosition(mode: Int): Result<Unit> {
        return session.write(generator.setBlackMarkPosition(mode))
    }

    /**
     * 设置偏移
     * Set offset
     *
     * @param distance 偏移距离 | offset distance
     */
    suspend fun setOffset(distance: Int): Result<Unit> {
        return session.write(generator.setOffset(distance))
    }

    /**
     * 设置浓度
     * Set density
     *
     * @param density 浓度级别 | density level
     */
    suspend fun setDensity(density: Int): Result<Unit> {
        return session.write(generator.setDensity(density))
    }

    /**
     * 设置打印方向
     * Set print direction
     *
     * @param direction 方向 | direction
     */
    suspend fun setDirection(direction: Int): Result<Unit> {
        return session.write(generator.setDirection(direction))
    }

    /**
     * 设置参考点
     * Set reference point
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     */
    suspend fun setReference(x: Int, y: Int): Result<Unit> {
        return session.write(generator.setReference(x, y))
    }

    /**
     * 设置代码页
     * Set code page
     *
     * @param codePage 代码页名称 | code page name
     */
    suspend fun setCodePage(codePage: String): Result<Unit> {
        return session.write(generator.setCodePage(codePage))
    }

    /**
     * 设置打印速度
     * Set print speed
     *
     * @param speed 速度级别 | speed level
     */
    suspend fun setSpeed(speed: Int): Result<Unit> {
        return session.write(generator.setSpeed(speed))
    }

    /**
     * 设置字体加粗
     * Set font bold
     *
     * @param bold 加粗级别 | bold level
     */
    suspend fun setBold(bold: Int): Result<Unit> {
        return session.write(generator.setBold(bold))
    }

    /**
     * 设置编码
     * Set encoding for text printing
     *
     * @param encoding 编码名称（如 "UTF-8", "GBK", "Big5"）| Encoding name (e.g., "UTF-8", "GBK", "Big5")
     */
    fun setEncoding(encoding: String) {
        TsplPrinter.encoding = encoding
    }

    // ==================== Drawing Command Methods ====================

    /**
     * 清除缓冲区
     * Clear buffer
     */
    suspend fun clear(): Result<Unit> {
        return session.write(generator.clear())
    }

    /**
     * 清除指定区域
     * Erase area
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     */
    suspend fun erase(x: Int, y: Int, width: Int, height: Int): Result<Unit> {
        return session.write(generator.erase(x, y, width, height))
    }

    /**
     * 绘制条形（黑色横条）
     * Draw bar
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     */
    suspend fun drawBar(x: Int, y: Int, width: Int, height: Int): Result<Unit> {
        return session.write(generator.drawBar(x, y, width, height))
    }

    /**
     * 绘制矩形框
     * Draw box
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     * @param thickness 线条粗细 | line thickness
     */
    suspend fun drawBox(x: Int, y: Int, width: Int, height: Int, thickness: Int): Result<Unit> {
        return session.write(generator.drawBox(x, y, width, height, thickness))
    }

    /**
     * 绘制圆形
     * Draw circle
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param diameter 直径 | diameter
     * @param thickness 线条粗细 | line thickness
     */
    suspend fun drawCircle(x: Int, y: Int, diameter: Int, thickness: Int): Result<Unit> {
        return session.write(generator.drawCircle(x, y, diameter, thickness))
    }

    /**
     * 绘制椭圆
     * Draw ellipse
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     * @param thickness 线条粗细 | line thickness
     */
    suspend fun drawEllipse(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        thickness: Int,
    ): Result<Unit> {
        return session.write(
            generator.drawEllipse(
                x,
                y,
                width,
                height,
                thickness,
            ),
        )
    }

    /**
     * 反转指定区域
     * Reverse area
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     */
    suspend fun reverse(x: Int, y: Int, width: Int, height: Int): Result<Unit> {
        return session.write(generator.reverse(x, y, width, height))
    }

    // ==================== Text Command Methods ====================

    /**
     * 打印文本
     * Print text
     *
     * @param text 文本内容 | text content
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param options 文本选项 | text options
     */
    suspend fun printText(
        text: String,
        x: Int = 0,
        y: Int = 0,
        options: TextOptions = TextOptions(),
    ): Result<Unit> {
        return session.write(generator.setText(text, x, y, options, encoding))
    }

    /**
     * 打印文本块
     * Print text block
     *
     * @param text 文本内容 | text content
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 块宽度 | block width
     * @param height 块高度 | block height
     * @param fontType 字体类型 | font type (default: FONT_4)
     * @param rotation 旋转角度 | rotation angle
     * @param xMul X 方向倍数 | X direction multiplier
     * @param yMul Y 方向倍数 | Y direction multiplier
     */
    suspend fun printTextBlock(
        text: String,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        fontType: TSPLCommandGenerator.FontType = TSPLCommandGenerator.FontType.FONT_4,
        rotation: Int = 0,
        xMul: Int = 1,
        yMul: Int = 1,
    ): Result<Unit> {
        return session.write(
            generator.printTextBlock(
                text,
                x,
                y,
                width,
                height,
                fontType,
                rotation,
                xMul,
                yMul,
                encoding,
            ),
        )
    }

    /**
     * 使用指定字体打印文本
     * Print text with specific font
     *
     * @param text 文本内容 | text content
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param fontType 字体类型 | font type
     * @param rotation 旋转角度 | rotation angle
     * @param xMul X 方向倍数 | X direction multiplier
     * @param yMul Y 方向倍数 | Y direction multiplier
     */
    suspend fun printTextWithFont(
        text: String,
        x: Int,
        y: Int,
        fontType: TSPLCommandGenerator.FontType,
        rotation: Int = 0,
        xMul: Int = 1,
        yMul: Int = 1,
    ): Result<Unit> {
        return session.write(
            generator.printTextWithFont(
                text,
                x,
                y,
                fontType,
                rotation,
                xMul,
                yMul,
                encoding,
            ),
        )
    }

    // ==================== Graphics Command Methods ====================

    /**
     * 打印二维码
     * Print QR code
     *
     * @param data 二维码数据 | QR code data
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param options 二维码选项 | QR code options
     */
    suspend fun printQRCode(
        data: String,
        x: Int = 0,
        y: Int = 0,
        options: QRCodeOptions = QRCodeOptions(),
    ): Result<Unit> {
        return session.write(generator.setQRCode(data, x, y, options))
    }

    /**
     * 打印条形码
     * Print barcode
     *
     * @param data 条形码数据 | barcode data
     * @param type 条形码类型 | barcode type
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param options 条形码选项 | barcode options
     */
    suspend fun printBarcode(
        data: String,
        type: BarcodeType,
        x: Int = 0,
        y: Int = 0,
        options: BarcodeOptions = BarcodeOptions(),
    ): Result<Unit> {
        return session.write(generator.setBarcode(data, type, x, y, options))
    }

    /**
     * 打印图片
     * Print image using TSPL command.
     *
     * Converts the Bitmap to monochrome data using the threshold or dithering algorithm.
     *
     * @param bitmap Bitmap object to print
     * @param x X coordinate (default 0)
     * @param y Y coordinate (default 0)
     * @param options Image options (threshold, ditheringAlgorithm, maxWidth)
     */
    suspend fun printImage(
        bitmap: Bitmap,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions(),
    ): Result<Unit> {
        return try {
            // Apply resizing if needed
            val processBitmap =
                options.maxWidth?.let { maxWidth ->
                    ImageProcessor.resizeBitmap(bitmap, maxWidth)
                } ?: bitmap

            val bitmapData =
                ImageProcessor.bitmapToMonochrome(
                    processBitmap,
                    options.threshold,
                    options.ditheringAlgorithm,
                    true,
                )

            session.write(
                generator.setImage(
                    bitmapData,
                    x,
                    y,
                    processBitmap.width,
                    processBitmap.height,
                    options,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value,
                ),
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value,
                ),
            )
        }
    }

    /**
     * 打印图片（从原始数据）
     * Print image from raw image data
     *
     * @param imageData Image data
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param x X coordinate
     * @param y Y coordinate
     * @param options 图片选项 | image options
     */
    suspend fun printImage(
        imageData: ByteArray,
        width: Int,
        height: Int,
        x: Int = 0,
        y: Int = 0,
        options: ImageOptions = ImageOptions(),
    ): Result<Unit> {
        return try {
            session.write(generator.setImage(imageData, x, y, width, height, options))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Result.Failure(
                PrinterError.UnsupportedOperationError(
                    message = e.message ?: "Image processing failed",
                    cause = e,
                    errorCode = UXPErrorCode.ImageProcessingFail.value,
                ),
            )
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    message = "Failed to build image command: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.BuildImageCommandFail.value,
                ),
            )
        }
    }

    /**
     * 有限步进模式
     * Limit feed mode
     *
     * @param maxLen 最大长度 | maximum length
     */
    suspend fun limitFeed(maxLen: Int): Result<Unit> {
        return session.write(generator.limitFeed(maxLen))
    }

    /**
     * 打印水印
     * Print watermark
     *
     * @param density 密度级别 | density level
     */
    suspend fun printWaterMark(density: Int): Result<Unit> {
        return session.write(generator.printWaterMark(density))
    }

    // ==================== Special Command Methods ====================

    /**
     * 打印 PCX 图片文件
     * Put PCX image file
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param filename 文件名 | file name
     */
    suspend fun putPcx(x: Int, y: Int, filename: String): Result<Unit> {
        return session.write(generator.putPcx(x, y, filename))
    }

    /**
     * 打印 PDF417 二维码
     * Print PDF417 2D barcode
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     * @param rotate 旋转角度 | rotation angle
     * @param options PDF417 参数选项列表 | List of PDF417 parameter options
     * @param expression 二维码数据 | barcode data
     */
    suspend fun printPDF417(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        rotate: Int,
        options: List<String> = emptyList(),
        expression: String,
    ): Result<Unit> {
        return session.write(
            generator.printPDF417(
                x,
                y,
                width,
                height,
                rotate,
                options,
                expression,
            ),
        )
    }

    /**
     * 打印 MaxiCode 二维码
     * Print MaxiCode 2D barcode
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param mode 模式 | mode
     * @param classType 类别 | class
     * @param country 国家代码 | country code
     * @param post 邮政编码 | postal code
     * @param lm LM 参数 | LM parameter
     * @param message 数据 | message data
     */
    suspend fun printMaxiCode(
        x: Int,
        y: Int,
        mode: Int,
        classType: Int,
        country: Int,
        post: String,
        lm: String,
        message: String,
    ): Result<Unit> {
        return session.write(
            generator.printMaxiCode(
                x,
                y,
                mode,
                classType,
                country,
                post,
                lm,
                message,
            ),
        )
    }

    /**
     * 打印 DataMatrix 二维码
     * Print DataMatrix 2D barcode
     *
     * @param x X 坐标 | x coordinate
     * @param y Y 坐标 | y coordinate
     * @param width 宽度 | width
     * @param height 高度 | height
     * @param xm 模块尺寸 | module size
     * @param row 行数 | rows
     * @param col 列数 | columns
     * @param expression 二维码数据 | barcode data
     */
    suspend fun printDataMatrix(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        xm: Int,
        row: Int,
        col: Int,
        expression: String,
    ): Result<Unit> {
        return session.write(
            generator.printDataMatrix(
                x,
                y,
                width,
                height,
                xm,
                row,
                col,
                expression,
            ),
        )
    }

    // ==================== Common Command Methods ====================

    /**
     * 打印标签
     * Print label(s)
     *
     * @param copies 打印数量（默认 1） | print quantity (default 1)
     */
    suspend fun print(copies: Int = 1): Result<Unit> {
        return session.write(generator.print(copies))
    }

    /**
     * 进纸
     * Feed paper
     *
     * @param lines 进纸距离 | feed distance
     */
    suspend fun feedPaper(lines: Int): Result<Unit> {
        return session.write(generator.feedPaper(lines))
    }

    /**
     * 切纸
     * Cut paper
     */
    suspend fun cutPaper(): Result<Unit> {
        return session.write(generator.cutPaper())
    }

    /**
     * 响铃
     * Sound beeper
     *
     * @param level 音量级别 | level
     * @param interval 间隔 | interval
     */
    suspend fun sound(level: Int, interval: Int): Result<Unit> {
        return session.write(generator.sound(level, interval))
    }

    /**
     * 走纸
     * Feed form
     */
    suspend fun formFeed(): Result<Unit> {
        return session.write(generator.formFeed())
    }

    /**
     * 回退纸
     * Back feed paper
     *
     * @param len 回退距离 | back feed distance
     */
    suspend fun backFeed(len: Int): Result<Unit> {
        return session.write(generator.backFeed(len))
    }

    /**
     * 打印自检页
     * Print self-test page
     */
    suspend fun selfTest(): Result<Unit> {
        return session.write(generator.selfTest())
    }

    /**
     * 查询打印机状态
     * Query printer status
     *
     * @return Result<PrinterStatus> 包含状态信息的结果，失败时包含错误信息
     */
    suspend fun getStatus(): Result<PrinterStatus> {
        return session.writeThenRead(
            generator.getStatus(),
            2000L,
        ) { data -> generator.parseStatus(data) }
    }

    /** 回到原点 */
    suspend fun home(): Result<Unit> {
        return session.write(generator.home())
    }
}
