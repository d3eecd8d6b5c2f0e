/*
 * Polls the connection until the generator's parser recognizes a complete print-result reply, then
 * returns it as an Int. It returns -1 on timeout or on an empty read, and passes read failures
 * through unchanged.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.Result

/** 读取无 ID 打印结果，超时或读到空数据时返回 -1 */
internal suspend fun CpclPrinter.readPrintResultWithoutId(connection: PrinterConnection, timeout: Long): Result<Int> {
    val deadline = System.currentTimeMillis() + timeout
    val accumulated = mutableListOf<Byte>()

    while (true) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break

        // Each read gets only the time left, raised to at least 1 ms, so all reads share one
        // timeout budget.
        val readResult = connection.read(remaining.coerceAtLeast(1))
        when (readResult) {
            is Result.Success -> {
                val chunk = readResult.data
                if (chunk.isEmpty()) return Result.Success(-1)
                // Chunks accumulate so that a reply split across several reads is reparsed as a
                // whole; a null parse means more bytes are needed.
                accumulated.addAll(chunk.toList())
                val result = generator.parsePrintResultWithoutId(accumulated.toByteArray())
                if (result != null) return Result.Success(result.toInt())
            }
            is Result.Failure -> return readResult
        }

        if (System.currentTimeMillis() >= deadline) break
    }

    return Result.Success(-1)
}
