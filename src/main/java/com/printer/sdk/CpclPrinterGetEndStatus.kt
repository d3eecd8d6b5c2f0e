/*
 * Polls the connection until the generator can parse an end status from all bytes received so far,
 * and returns that status as an Int.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.Result

suspend fun CpclPrinter.getEndStatus(connection: PrinterConnection, timeout: Long): Result<Int> {
    val deadline = System.currentTimeMillis() + timeout
    val buffer = mutableListOf<Byte>()
    while (System.currentTimeMillis() < deadline) {
        // Each read waits at most the remaining time, and never less than 1 ms. An empty read or
        // an elapsed deadline yields -1, and read failures are returned as they are.
        when (val read = connection.read(maxOf(deadline - System.currentTimeMillis(), 1L))) {
            is Result.Success -> {
                if (read.data.isEmpty()) return Result.Success(-1)
                buffer.addAll(read.data.toList())
                generator.parseEndStatus(buffer.toByteArray())?.let { return Result.Success(it.toInt()) }
            }
            is Result.Failure -> return read
        }
    }
    return Result.Success(-1)
}
