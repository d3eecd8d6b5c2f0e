/*
 * Prints text as a single text-block command and leaves wrapping within width to the generated
 * command. Bold is enabled before magnification, and both are reset afterwards in that same order.
 * The first failed write is returned at once.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.Result

suspend fun CpclPrinter.autLinePlus(
    connection: PrinterConnection,
    isBold: Boolean,
    isDouble: Boolean,
    text: String,
    x: Int,
    y: Int,
    size: Int,
    width: Int,
    encoding: String
): Result<Unit> {
    if (isBold) {
        when (val r = connection.write(generator.setBold(3))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    if (isDouble) {
        when (val r = connection.write(generator.setMagnification(2, 2))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    // size is passed through unchecked, unlike autLine, which falls back to font 8.
    when (val r = connection.write(generator.printTextBlock(text, x, y, "0", size, 0, width, encoding))) {
        is Result.Failure -> return r
        is Result.Success -> {}
    }
    if (isBold) {
        when (val r = connection.write(generator.setBold(0))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    if (isDouble) {
        when (val r = connection.write(generator.setMagnification(1, 1))) {
            is Result.Failure -> return r
            is Result.Success -> {}
        }
    }
    return Result.Success(Unit)
}
