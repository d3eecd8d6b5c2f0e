/*
 * Turns a font value into a CPCL font code and size, then delegates to printStyledTextInternal,
 * passing a centering width only when isCenter is set.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.CpclTextRotation
import com.printer.sdk.model.Result

/** 打印文本，encoding 指定传输编码；isCenter 为 true 时按 width 居中 */
internal suspend fun CpclPrinter.printTextCPCL(connection: PrinterConnection, font: Int, text: String, x: Int, y: Int, flags: Int, isCenter: Boolean, width: Int, rotation: CpclTextRotation, encoding: String): Result<Unit> {
    // Values not listed here pass through as their own code; for example, 12 becomes "12".
    val fontCode = when (font) {
        1 -> "1"
        16 -> "55"
        24 -> "8"
        48 -> "4"
        else -> font.toString()
    }
    // Font 1 is sized 24, and every other value is its own size; for example, 16 uses code "55" at
    // size 16.
    val fontSize = if (font == 1) 24 else font
    val maxWidth = if (isCenter) width else null
    return printStyledTextInternal(connection, text, x, y, fontCode, fontSize, flags, maxWidth, rotation, encoding)
}
