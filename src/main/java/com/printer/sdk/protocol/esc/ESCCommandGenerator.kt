package com.printer.sdk.protocol.esc

import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeTextPosition
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CompressionType
import com.printer.sdk.model.ImageOptions
import com.printer.sdk.model.PrinterStatus
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.TextAlign
import com.printer.sdk.model.TextOptions
import com.printer.sdk.util.LZOCompressor
import java.nio.charset.Charset

/**
 * ESC/POS 指令生成器
 * 
 * 只返回 ByteArray，不进行任何传输操作。
 */
class ESCCommandGenerator {
    
    // ==================== 内部类型定义 ====================
    
    /**
     * 页模式打印方向
     */
    enum class PageModeDirection(val value: Int) {
        /** 从左到右 */
        LEFT_TO_RIGHT(0),
        /** 从下到上 */
        BOTTOM_TO_TOP(1),
        /** 从右到左 */
        RIGHT_TO_LEFT(2),
        /** 从上到下 */
        TOP_TO_BOTTOM(3)
    }
    
    /**
     * 表格列定义
     * @param text 列内容
     * @param width 列宽度
     * @param align 文本对齐方式
     */
    data class TableColumn(
        val text: String,
        val width: Int,
        val align: TextAlign = TextAlign.LEFT
    )
    
    companion object {
        // ESC/POS 基础命令
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A
        private const val CR: Byte = 0x0D
        private const val DLE: Byte = 0x10
        
        // 常用命令码
        private val CMD_INIT = byteArrayOf(ESC, 0x40)
        private val CMD_BOLD_ON = byteArrayOf(ESC, 0x45, 0x01)
        private val CMD_BOLD_OFF = byteArrayOf(ESC, 0x45, 0x00)
        private val CMD_UNDERLINE_ON = byteArrayOf(ESC, 0x2D, 0x01)
        private val CMD_UNDERLINE_OFF = byteArrayOf(ESC, 0x2D, 0x00)
        private val CMD_ALIGN_LEFT = byteArrayOf(ESC, 0x61, 0x00)
        private val CMD_ALIGN_CENTER = byteArrayOf(ESC, 0x61, 0x01)
        private val CMD_ALIGN_RIGHT = byteArrayOf(ESC, 0x61, 0x02)
        private val CMD_FEED_LINE = byteArrayOf(ESC, 0x64)
        private val CMD_CUT_FULL = byteArrayOf(GS, 0x56, 0x00)
        private val CMD_CUT_PARTIAL = byteArrayOf(GS, 0x56, 0x01)
    }
    
    // ==================== 基础指令 ====================
    
    /**
     * 初始化打印机
     */
    fun initialize(): ByteArray = CMD_INIT
    
    /**
     * 打印
     * @param copies 打印份数
     */
    fun print(copies: Int): ByteArray = byteArrayOf(LF)
    
    /**
     * 换纸
     * @param lines 换纸行数
     */
    fun feedPaper(lines: Int): ByteArray = CMD_FEED_LINE + lines.toByte()
    
    /**
     * 切纸
     * @param partial 是否半切（true=半切, false=全切）
     */
    fun cutPaper(partial: Boolean): ByteArray {
        return if (partial) CMD_CUT_PARTIAL else CMD_CUT_FULL
    }
    
    // ==================== 文本指令 ====================
    
    /**
     * 打印文本
     */
    fun setText(text: String, options: TextOptions, encoding: String): ByteArray {
        val result = mutableListOf<Byte>()
        
        // 对齐方式
        val alignCmd = when (options.align) {
            TextAlign.LEFT -> CMD_ALIGN_LEFT
            TextAlign.CENTER -> CMD_ALIGN_CENTER
            TextAlign.RIGHT -> CMD_ALIGN_RIGHT
        }
        result.addAll(alignCmd.toList())
        
        // 粗体
        if (options.bold) {
            result.addAll(CMD_BOLD_ON.toList())
        }
        
        // 下划线
        if (options.underline) {
            result.addAll(CMD_UNDERLINE_ON.toList())
        }
        
        // 反显（GS B 1）
        if (options.reverse) {
            result.addAll(byteArrayOf(GS, 0x42, 0x01).toList())
        }
        
        // 字体（ESC M）
        if (options.fontSmall) {
            result.addAll(byteArrayOf(ESC, 0x4D, 0x01).toList())
        }
        
        // 字号 - GS ! n
        // 高4位: 宽度倍数, 低4位: 高度倍数
        val sizeFlags = (options.widthMultiplier shl 4) or (options.heightMultiplier.and(0x0F))
        result.addAll(byteArrayOf(GS, 0x21, sizeFlags.toByte()).toList())
        
        // 文本内容
        val charset = Charset.forName(encoding)
        result.addAll(text.toByteArray(charset).toList())
        
        // 换行
        result.add(LF)
        
        // 恢复设置
        if (options.bold) {
            result.addAll(CMD_BOLD_OFF.toList())
        }
        if (options.underline) {
            result.addAll(CMD_UNDERLINE_OFF.toList())
        }
        if (options.reverse) {
            result.addAll(byteArrayOf(GS, 0x42, 0x00).toList())
        }
        if (options.fontSmall) {
            result.addAll(byteArrayOf(ESC, 0x4D, 0x00).toList())
        }
        
        return result.toByteArray()
    }
    
    /**
     * 设置对齐方式
     * @param align 对齐方式
     */
    fun setAlignment(align: TextAlign): ByteArray {
        return when (align) {
            TextAlign.LEFT -> CMD_ALIGN_LEFT
            TextAlign.CENTER -> CMD_ALIGN_CENTER
            TextAlign.RIGHT -> CMD_ALIGN_RIGHT
        }
    }
    
    /**
     * 设置字体样式（ESC ! n）
     * bit0: 小字体, bit3: 粗体, bit7: 下划线
     */
    fun setFontStyle(isFontSmall: Boolean, isBold: Boolean, isUnderline: Boolean): ByteArray {
        var mode = if (isFontSmall) 1 else 0
        if (isBold) {
            mode = mode or 0x08
        }
        if (isUnderline) {
            mode = mode or 0x80
        }
        return byteArrayOf(ESC, 0x21, mode.toByte())
    }
    
    /**
     * 重置文本格式
     */
    fun resetTextFormatting(): ByteArray {
        val result = mutableListOf<Byte>()
        result.addAll(CMD_INIT.toList())
        result.addAll(CMD_ALIGN_LEFT.toList())
        result.addAll(CMD_BOLD_OFF.toList())
        result.addAll(CMD_UNDERLINE_OFF.toList())
        // GS ! 0 - 恢复正常字号
        result.add(GS)
        result.add(0x21.toByte())
        result.add(0x00.toByte())
        return result.toByteArray()
    }
    
    /**
     * 设置字体大小（直接命令）
     */
    fun setFontMultiplier(widthMultiplier: Int, heightMultiplier: Int): ByteArray {
        val w = widthMultiplier.coerceIn(0, 8)
        val h = heightMultiplier.coerceIn(0, 8)
        val flags = ((w shl 4) or h).toByte()
        return byteArrayOf(GS, 0x21, flags)
    }
    
    /**
     * 设置行间距
     * @param lineSpace 行间距
     */
    fun setLineSpacing(lineSpace: Int): ByteArray {
        val space = lineSpace.coerceIn(0, 255).toByte()
        return byteArrayOf(ESC, 0x33, space)
    }
    
    /**
     * 设置左边距
     * @param margin 左边距
     */
    fun setLeftMargin(margin: Int): ByteArray {
        val marginValue = margin.coerceAtLeast(0)
        // GS L nL nH
        return byteArrayOf(GS, 0x4C, (marginValue and 0xFF).toByte(), ((marginValue shr 8) and 0xFF).toByte())
    }
    
    /**
     * 打印表格行
     */
    fun printTableRow(columns: List<TableColumn>, encoding: String = "UTF-8"): ByteArray {
        val result = mutableListOf<Byte>()
        val line = StringBuilder()
        
        for (column in columns) {
            val text = when (column.align) {
                TextAlign.LEFT -> column.text.padEnd(column.width)
                TextAlign.CENTER -> {
                    val space = (column.width - column.text.length).coerceAtLeast(0)
                    val padding = space / 2
                    " ".repeat(padding) + column.text + " ".repeat(space - padding)
                }
                TextAlign.RIGHT -> column.text.padStart(column.width)
            }
            line.append(text.take(column.width))
        }
        
        result.addAll(line.toString().toByteArray(Charset.forName(encoding)).toList())
        result.add(LF)
        
        return result.toByteArray()
    }
    
    // ==================== 图片指令 ====================
    
    /**
     * 打印图片
     * @param imageData 单色位图数据
     * @param width 图片宽度（像素）
     * @param height 图片高度（像素）
     * @param options 图片选项
     */
    fun setImage(imageData: ByteArray, width: Int, height: Int, options: ImageOptions): ByteArray {
        val result = mutableListOf<Byte>()
        val bytesPerLine = (width + 7) / 8

        val compressImage = options.compression == CompressionType.LZO
        if (compressImage) {
            val compressedData = LZOCompressor.tryCompress(imageData)
            if (compressedData != null && compressedData.size < imageData.size) {
                // GS v 0 m - m=0x30, 压缩模式，后跟4字节压缩数据长度
                result.add(GS)
                result.add(0x76.toByte())
                result.add(0x30.toByte())
                result.add(0x30.toByte())
                result.add((bytesPerLine and 0xFF).toByte())
                result.add(((bytesPerLine shr 8) and 0xFF).toByte())
                result.add((height and 0xFF).toByte())
                result.add(((height shr 8) and 0xFF).toByte())
                
                val compressedLen = compressedData.size
                result.add((compressedLen and 0xFF).toByte())
                result.add(((compressedLen shr 8) and 0xFF).toByte())
                result.add(((compressedLen shr 16) and 0xFF).toByte())
                result.add(((compressedLen shr 24) and 0xFF).toByte())

                result.addAll(compressedData.toList())
                return result.toByteArray()
            }
        }

        buildUncompressedImageCommand(result, bytesPerLine, height, imageData)
        return result.toByteArray()
    }

    
    /**
     * 构建未压缩的图片打印命令
     * @param result 结果列表
     * @param widthBytes 每行字节数
     * @param height 图片高度
     * @param imageData 图片数据
     */
    private fun buildUncompressedImageCommand(
        result: MutableList<Byte>,
        widthBytes: Int,
        height: Int,
        imageData: ByteArray
    ) {
        // GS v 0 0 - 未压缩
        result.add(GS)
        result.add(0x76.toByte())
        result.add(0x30.toByte())
        result.add(0x00.toByte())
        result.add((widthBytes and 0xFF).toByte())
        result.add(((widthBytes shr 8) and 0xFF).toByte())
        result.add((height and 0xFF).toByte())
        result.add(((height shr 8) and 0xFF).toByte())
        result.addAll(imageData.toList())
    }
    
    /**
     * 打印双色图片（红+黑）
     * @param imageData 黑色图层位图数据
     * @param redImageData 红色图层位图数据
     * @param width 图片宽度
     * @param height 图片高度
     */
    fun printTwoColorImage(
        imageData: ByteArray,
        redImageData: ByteArray?,
        width: Int,
        height: Int
    ): ByteArray {
        val result = mutableListOf<Byte>()
        val bytesPerLine = (width + 7) / 8
        
        // GS v 0 0 - 印黑图
        result.add(GS)
        result.add(0x76.toByte())
        result.add(0x30.toByte())
        result.add(0x00.toByte())
        result.add((bytesPerLine and 0xFF).toByte())
        result.add(((bytesPerLine shr 8) and 0xFF).toByte())
        result.add((height and 0xFF).toByte())
        result.add(((height shr 8) and 0xFF).toByte())
        result.addAll(imageData.toList())
        
        // GS v 0 1 - 印红图
        if (redImageData != null) {
            result.add(GS)
            result.add(0x76.toByte())
            result.add(0x30.toByte())
            result.add(0x01.toByte())  // OP=1
            result.add((bytesPerLine and 0xFF).toByte())
            result.add(((bytesPerLine shr 8) and 0xFF).toByte())
            result.add((height and 0xFF).toByte())
            result.add(((height shr 8) and 0xFF).toByte())
            result.addAll(redImageData.toList())
        }
        
        return result.toByteArray()
    }
    
    // ==================== 条码/二维码指令 ====================
    
    /**
     * 打印一维条码
     * @param data 条码数据
     * @param type 条码类型
     * @param options 条码选项
     */
    fun setBarcode(data: String, type: BarcodeType, options: BarcodeOptions): ByteArray {
        val result = mutableListOf<Byte>()
        
        // 条码高度: GS h n
        result.add(GS)
        result.add(0x68.toByte())
        result.add(options.height.toByte())
        
        // 条码宽度: GS w n
        result.add(GS)
        result.add(0x77.toByte())
        result.add(options.width.toByte())
        
        // 条码文本位置: GS H n
        result.add(GS)
        result.add(0x48.toByte())
        result.add(
            when (options.textPosition) {
                BarcodeTextPosition.NONE -> 0
                BarcodeTextPosition.ABOVE -> 1
                BarcodeTextPosition.BELOW -> 2
                BarcodeTextPosition.BOTH -> 3
            }.toByte()
        )
        
        // 打印条码: GS k m n [d1...dn]
        result.add(GS)
        result.add(0x6B.toByte())
        
        // 条码类型
        result.add(getBarcodeType(type))
        
        // 数据长度
        result.add(data.length.toByte())
        
        // 数据内容
        result.addAll(data.toByteArray(Charsets.UTF_8).toList())
        
        return result.toByteArray()
    }
    
    /**
     * 打印二维码
     * @param data 二维码数据
     * @param options 二维码选项
     */
    fun setQRCode(data: String, options: QRCodeOptions): ByteArray {
        val result = mutableListOf<Byte>()
        
        // 设置模块大小
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, options.size.toByte()).toList())
        
        // 设置纠错级别
        val errorLevel = when (options.errorCorrection) {
            QRErrorCorrection.L -> 0x30.toByte()
            QRErrorCorrection.M -> 0x31.toByte()
            QRErrorCorrection.Q -> 0x32.toByte()
            QRErrorCorrection.H -> 0x33.toByte()
        }
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, errorLevel).toList())
        
        // 存储数据
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        result.addAll(byteArrayOf(
            GS, 0x28, 0x6B, (dataBytes.size + 3).toByte(), ((dataBytes.size + 3) / 256).toByte(),
            0x31, 0x50, 0x30
        ).toList())
        result.addAll(dataBytes.toList())
        
        // 打印符号
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30).toList())
        
        return result.toByteArray()
    }
    
    /**
     * 打印PDF417二维码
     * @param data 数据
     * @param dataColumns 数据列数
     * @param dataRows 数据行数
     * @param moduleWidth 模块宽度
     * @param rowHeight 行高
     * @param errorMode 错误码模式
     * @param errorLevel 错误级别
     * @param options 选项
     */
    fun setPDF417(
        data: String,
        dataColumns: Int,
        dataRows: Int,
        moduleWidth: Int,
        rowHeight: Int,
        errorMode: Int,
        errorLevel: Int,
        options: Int
    ): ByteArray {
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        val result = mutableListOf<Byte>()
        
        // 列数、行数、模块宽度、行高: GS ( k 3 0 48 65..68 n
        for ((fn, value) in listOf(0x41 to dataColumns, 0x42 to dataRows, 0x43 to moduleWidth, 0x44 to rowHeight)) {
            result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x30, fn.toByte(), value.coerceIn(0, 255).toByte()).toList())
        }
        
        // 设置错误码模式: GS ( k pL pH 0 69 m n
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, errorMode.coerceIn(0, 255).toByte(), errorLevel.coerceIn(0, 255).toByte()).toList())
        
        // 选项: GS ( k 3 0 48 70 n
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, options.coerceIn(0, 255).toByte()).toList())
        
        // 存储数据: GS ( k pL pH 48 80 48 d1...dk
        val dataLength = dataBytes.size + 3
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, (dataLength and 0xFF).toByte(), ((dataLength shr 8) and 0xFF).toByte(), 0x30, 0x50, 0x30).toList())
        result.addAll(dataBytes.toList())
        
        // 打印符号: GS ( k 3 0 48 81 48
        result.addAll(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30).toList())
        
        return result.toByteArray()
    }
    
    /**
     * 获取条码类型码
     */
    private fun getBarcodeType(type: BarcodeType): Byte {
        return when (type) {
            BarcodeType.CODE128 -> 0x49.toByte()
            BarcodeType.CODE39 -> 0x45.toByte()
            BarcodeType.EAN13 -> 0x43.toByte()
            BarcodeType.EAN8 -> 0x44.toByte()
            BarcodeType.UPCA -> 0x41.toByte()
            BarcodeType.UPCE -> 0x42.toByte()
            BarcodeType.ITF -> 0x46.toByte()
            BarcodeType.CODABAR -> 0x47.toByte()
        }
    }
    
    // ==================== 钱箱指令 ====================
    
    /**
     * 打开钱箱
     * @param drawer 钱箱号（2=钱箱2, 其他=钱箱1）
     * @param onTime 脉冲宽度（ms）
     * @param offTime 脉冲间隔（ms）
     */
    fun openCashDrawer(drawer: Int = 1, onTime: Int = 100, offTime: Int = 200): ByteArray {
        val drawerId = if (drawer == 2) 1 else 0
        val onTimeByte = (onTime / 2).coerceIn(0, 255).toByte()
        val offTimeByte = (offTime / 2).coerceIn(0, 255).toByte()
        
        // ESC p m t1 t2
        return byteArrayOf(ESC, 0x70, drawerId.toByte(), onTimeByte, offTimeByte)
    }
    
    // ==================== 查询指令 ====================
    
    /**
     * 查询状态 (DLE EOT)
     * 注意：这是便捷方法，内部使用DLE EOT n形式，默认查询实时状态2
     */
    fun getStatus(): ByteArray = getRealtimeStatus2()
    
    /**
     * 查询厂商信息 (GS I B)
     */
    fun getPrinterManufacturer(): ByteArray = byteArrayOf(GS, 0x49, 0x42)
    
    /**
     * 查询型号 (GS I C)
     */
    fun getPrinterModel(): ByteArray = byteArrayOf(GS, 0x49, 0x43)
    
    /**
     * 查询固件版本 (GS I A)
     */
    fun getPrinterFirmwareVersion(): ByteArray = byteArrayOf(GS, 0x49, 0x41)
    
    /**
     * 查询序列号 (GS I D)
     */
    fun getPrinterSN(): ByteArray = byteArrayOf(GS, 0x49, 0x44)
    
    /**
     * 解析设备信息文本
     * 去除 U+F000 字符、首尾空白以及开头的下划线
     * @param response 打印机返回的原始响应字节数组
     * @return 清理后的纯文本
     */
    fun parseDeviceInfoText(response: ByteArray): String {
        // 将字节数组转换为字符串
        var text = String(response, Charsets.UTF_8)
        
        // 先去除 U+F000 字符
        text = text.replace("\uF000", "", ignoreCase = false)
        
        // 去除首尾空白字符
        text = text.trim()
        
        // 去除开头的连续下划线（ASCII）
        text = text.replaceFirst(Regex("^_+"), "")
        
        // 最终清理
        return text.trim()
    }
    
    /**
     * 实时状态2 (DLE EOT 2)
     */
    fun getRealtimeStatus2(): ByteArray = byteArrayOf(DLE, 0x04, 0x02)
    
    /**
     * 实时状态3 (DLE EOT 3)
     */
    fun getRealtimeStatus3(): ByteArray = byteArrayOf(DLE, 0x04, 0x03)
    
    /**
     * 实时状态4 (DLE EOT 4)
     */
    fun getRealtimeStatus4(): ByteArray = byteArrayOf(DLE, 0x04, 0x04)
    
    /**
     * 解析三个实时状态指令响应，合成统一的 PrinterStatus
     * @param status2 status2 字节
     * @param status3 status3 字节
     * @param status4 status4 字节
     * @return 统一的打印机状态
     */
    fun parseRealtimeStatuses(status2: Byte, status3: Byte, status4: Byte): PrinterStatus {
        // status2: bit2=1在线
        val isOnline = (status2.toInt() and 0x04) == 0x04
        
        // status4: bit5、bit6 同时为1
        val paperNearEnd = (status4.toInt() and 0x60) == 0x60
        
        // status4: bit2、bit3 同时为1
        val paperEnd = (status4.toInt() and 0x0C) == 0x0C
        
        // status3: bit3、bit5、bit6
        val coverOpen = (status3.toInt() and 0x08) == 0x08
        val cutterError = (status3.toInt() and 0x20) == 0x20
        val cashDrawerError = (status3.toInt() and 0x40) == 0x40
        val paperError = paperNearEnd || paperEnd || coverOpen || cutterError || cashDrawerError
        
        return PrinterStatus(
            true,
            paperNearEnd,
            paperEnd,
            isOnline,
            paperError,
            coverOpen,
            cutterError,
            cashDrawerError
        )
    }
    
    // ==================== 扩展指令 ====================
    
    /**
     * 蜂鸣器
     * @param times 鸣叫次数
     * @param t1 参数1
     * @param t2 参数2
     * @return ESC ( A 05 00 61 64 n m k
     */
    fun beep(times: Int, t1: Int, t2: Int): ByteArray {
        val n = times.coerceIn(0, 255).toByte()
        val m = t1.coerceIn(0, 255).toByte()
        val k = t2.coerceIn(0, 255).toByte()
        
        // ESC ( A 05 00 61 64 n m k
        return byteArrayOf(ESC, 0x28, 0x41, 0x05, 0x00, 0x61, 0x64, n, m, k)
    }
    
    /**
     * 打印任务ID
     * @param taskId 任务ID (1-9999)
     * @return 任务ID(4字节ASCII)
     */
    fun setPrintTaskId(taskId: Int): ByteArray {
        val taskIdStr = taskId.coerceIn(1, 9999).toString().padStart(4, '0')
        return taskIdStr.toByteArray(Charsets.US_ASCII)
    }
    
    /**
     * 清除缺失打印数据（用于断点续打）
     * @return 空数组
     */
    fun cleanMissPrintData(): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 查询缺失打印分片结束标记
     * @return 空数组
     */
    fun checkMissPrintEnd(): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 打印结束开关设置
     * @return 441 的2字节小端序
     */
    fun setPrintEndSwitch(enable: Boolean): ByteArray {
        return intTo2BytesLE(441)
    }
    
    /**
     * 开始防漏打打印
     * @return 空数组
     */
    fun setAntiSkipPrinting(enable: Boolean): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 反显打印开关设置
     * @return 空数组
     */
    fun setReversePrinting(enable: Boolean): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 设置页模式
     * @return 进入页模式的指令
     */
    fun setPageMode(): ByteArray = byteArrayOf(ESC, 0x4C)  // ESC L
    
    /**
     * 设置标准模式
     * @return 退出页模式的指令
     */
    fun setStandardMode(): ByteArray = byteArrayOf(ESC, 0x53)  // ESC S
    
    /**
     * 页模式指定横纵坐标
     * @param xPosition 横坐标起点 (0-65535)
     * @param yPosition 纵坐标起点 (0-65535)
     * @return 指定位置的指令
     */
    fun setPageModeAbsolutePosition(xPosition: Int, yPosition: Int): ByteArray {
        // ESC $ xL xH GS $ yL yH
        return byteArrayOf(ESC, 0x24) + 
               intTo2BytesLE(xPosition) + 
               byteArrayOf(GS, 0x24) + 
               intTo2BytesLE(yPosition)
    }
    
    /**
     * 页模式设置打印区域
     * @param horizontal 水平起点 (0-65535)
     * @param vertical 垂直起点 (0-65535)
     * @param width 水平长度 (0-65535)
     * @param height 垂直长度 (0-65535)
     * @return 设置打印区域的指令
     */
    fun setPageModePrintArea(horizontal: Int, vertical: Int, width: Int, height: Int): ByteArray {
        // ESC W xL xH yL yH dxL dxH dyL dyH
        return byteArrayOf(ESC, 0x57) +
               intTo2BytesLE(horizontal) +
               intTo2BytesLE(vertical) +
               intTo2BytesLE(width) +
               intTo2BytesLE(height)
    }
    
    /**
     * 页模式设置打印方向
     * @param direction 打印方向
     * @return 设置打印方向的指令
     */
    fun setPageModePrintDirection(direction: PageModeDirection): ByteArray {
        // ESC T n
        return byteArrayOf(ESC, 0x54, direction.value.toByte())
    }
    
    /**
     * 页模式打印字符串
     * @param text 打印的文本
     * @param encoding 编码方式
     * @return 文本数据
     */
    fun setPageModeText(text: String, encoding: String = "GBK"): ByteArray {
        val charset = Charset.forName(encoding)
        return text.toByteArray(charset)
    }
    
    /**
     * 页模式打印进入标准模式
     * @return 打印并退出页模式的指令
     */
    fun printPageModeData(): ByteArray = byteArrayOf(ESC, 0x0C)  // ESC FF
    
    /**
     * 页模式清除缓存数据
     * @return 清除页模式缓存的指令
     */
    fun clearPageModeData(): ByteArray = byteArrayOf(0x18)  // CAN
    
    /**
     * 页模式打印线段
     * @return 空数组
     */
    fun drawPageLine(x1: Int, y1: Int, x2: Int, y2: Int, lineWidth: Int): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 页模式打印矩形
     * @return 空数组
     */
    fun drawPageRectangle(x: Int, y: Int, width: Int, height: Int, lineWidth: Int): ByteArray {
        return byteArrayOf()
    }
    
    /**
     * 自检打印
     * @return 空数组
     */
    fun selfTest(): ByteArray {
        return byteArrayOf()
    }
    
    // ==================== 私有辅助方法 ====================
    
    /**
     * 将整数转换为2字节小端序（低字节在前），负数按0处理
     * @param value 要转换的整数值
     * @return 2字节的数组
     */
    private fun intTo2BytesLE(value: Int): ByteArray {
        val safeValue = value.coerceAtLeast(0)
        val lowByte = (safeValue and 0xFF).toByte()
        val highByte = ((safeValue shr 8) and 0xFF).toByte()
        return byteArrayOf(lowByte, highByte)
    }
    
}
