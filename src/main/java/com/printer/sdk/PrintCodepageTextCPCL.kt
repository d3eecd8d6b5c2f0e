/*
 * Maps the font argument to a CPCL font code and size, then passes everything to
 * printStyledTextInternal with no centering width.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.CpclTextRotation
import com.printer.sdk.model.Result

/** 按编码页打印文本，encoding 指定传输编码 */
internal suspend fun CpclPrinter.printCodepageTextCPCL(connection: PrinterConnection, font: Int, text: String, x: Int, y: Int, flags: Int, rotation: CpclTextRotation, encoding: String): Result<Unit> {
    // Font 1 gives code 1 and size 17; any other value, such as 7, gives code 0 and size 24.
    val fontCode = if (font == 1) 1 else 0
    val fontSize = if (font == 1) 17 else 24
    return printStyledTextInternal(connection, text, x, y, fontCode.toString(), fontSize, flags, null, rotation, encoding)
}
