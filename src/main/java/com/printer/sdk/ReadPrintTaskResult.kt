/*
 * Reads chunks under one shared deadline, appends them to a buffer and reparses the whole buffer
 * after each chunk until parsePrintTaskResult returns non-null. Failures are returned as they are.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrintTaskResult
import com.printer.sdk.model.Result

/**
 * 读取打印任务结果（通用解析）
 * 超时或读到空数据时返回 PrintTaskResult(-1, -1)
 */
internal suspend fun CpclPrinter.readPrintTaskResult(connection: PrinterConnection, timeout: Long): Result<PrintTaskResult> {
    // For example, a timeout of 3000 sets the deadline 3 s ahead, and if reads have already used
    // 2800 ms, the next read is limited to 200 ms.
    val deadline = System.currentTimeMillis() + timeout
    val accumulated = mutableListOf<Byte>()

    while (true) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break

        val readResult = connection.read(remaining.coerceAtLeast(1))
        when (readResult) {
            is Result.Success -> {
                val chunk = readResult.data
                // An empty chunk stops waiting at once with the sentinel PrintTaskResult(-1, -1),
                // the same value returned on timeout.
                if (chunk.isEmpty()) return Result.Success(PrintTaskResult(-1, -1))
                accumulated.addAll(chunk.toList())
                val result = generator.parsePrintTaskResult(accumulated.toByteArray())
                if (result != null) return Result.Success(result)
            }
            is Result.Failure -> return readResult
        }

        // Exits straight after a read that used up the rest of the budget.
        if (System.currentTimeMillis() >= deadline) break
    }

    return Result.Success(PrintTaskResult(-1, -1))
}
