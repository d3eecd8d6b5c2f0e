/*
 * Splits text into segments whose encoded byte length reaches a per-row budget, which comes from
 * the font cell size and the layout width. It then writes one CPCL text command per segment, each
 * stacked below the previous one. Optional 2x magnification and bold are switched on before the
 * text and switched back afterwards. Any failed write is returned immediately and no further
 * commands are sent.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.CpclTextRotation
import com.printer.sdk.model.Result
import java.nio.charset.Charset

/**
 * 绘制自动换行文本：按行宽将编码后的文本分段发送，支持放大、加粗。
 *
 * @param size 字体大小（放大前）
 * @param encoding 文本编码
 * @param isDouble 是否额外倍宽倍高
 * @param width 版面宽度像素
 * @param text 待输出文本
 * @param isBold 是否加粗
 * @param x 起始 X（px）
 * @param y 起始 Y（px）
 * @return [Result.Success] 表示成功；其余为 [Result.Failure]
 */
suspend fun CpclPrinter.autLine(
    connection: PrinterConnection,
    size: Int,
    encoding: String,
    isDouble: Boolean,
    width: Int,
    text: String,
    isBold: Boolean,
    x: Int,
    y: Int
): Result<Unit> {
    // Sizes other than 3, 4, 8 and 55 fall back to font 8.
    val fontSize = if (size in setOf(3, 4, 8, 55)) size else 8
    val textSize = cpclTextSize(fontSize, encoding)
    // The width is raised to at least one character cell, or two when doubled, so the column count
    // below is never zero.
    val mWidth = if (isDouble) maxOf(width, textSize * 2) else maxOf(width, textSize)
    // The column count times 2 gives the byte budget per row; for example, width 384 and textSize
    // 24, not doubled, gives 16 columns and 32 bytes.
    val rowBytes = (if (isDouble) mWidth / (textSize * 2) else mWidth / textSize) * 2
    val lineSegments = mutableListOf<String>()
    val builder = StringBuilder()
    var byteCount = 0
    text.forEach { ch ->
        val s = ch.toString()
        // Each character is encoded on its own, so a segment closes once its total reaches or
        // passes rowBytes, and a multi-byte character may push it over.
        byteCount += s.toByteArray(Charset.forName(encoding)).size
        builder.append(s)
        if (byteCount >= rowBytes) {
            lineSegments.add(builder.toString())
            builder.clear()
            byteCount = 0
        }
    }
    // Leftover characters form the last, shorter segment; empty text yields no segments, so only
    // the style commands are written.
    if (builder.isNotEmpty()) lineSegments.add(builder.toString())

    if (isDouble) {
        when (val r = connection.write(generator.setMagnification(2, 2))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    if (isBold) {
        when (val r = connection.write(generator.setBold(3))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    // Y advances by one cell per segment, or two when doubled; for example, index 2 with y=100,
    // textSize 24 and doubling prints at 100+2*24*2=196.
    lineSegments.forEachIndexed { index, line ->
        val command = generator.setTextRaw(
            CpclTextRotation.NORMAL.command,
            fontSize.toString(),
            "0",
            x,
            y + index * textSize * if (isDouble) 2 else 1,
            line,
            encoding
        )
        when (val r = connection.write(command)) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    // Magnification is reset before bold, the reverse of the order in which they were enabled.
    if (isDouble) {
        when (val r = connection.write(generator.setMagnification(1, 1))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    if (isBold) {
        when (val r = connection.write(generator.setBold(0))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    return Result.Success(Unit)
}
