package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A shared, serialised handle to an open [PrinterConnection]. Holds an internal
 * [Mutex] so that every [run] / [write] / [writeThenRead] block executes under mutual exclusion —
 * interleaved calls wait for one another instead of stomping on each other's transaction.
 */
class PrinterSession(val connection: PrinterConnection) {

    /**
     * The Mutex is not reentrant, so a block given to run must use the connection directly;
     * calling run, write or writeThenRead on this session from inside it suspends forever.
     */
    private val mutex = Mutex()

    /** Runs [block] exclusively against the connection; [block] decides its own error mapping. */
    suspend fun <T> run(block: suspend (PrinterConnection) -> Result<T>): Result<T> = mutex.withLock {
        // Checked after taking the lock, so it sees the state the previous holder left; when
        // disconnected, block is never called.
        if (!connection.isConnected()) {
            return@withLock Result.Failure(PrinterError.NotConnectedError())
        }
        block(connection)
    }

    /** Exclusively writes [command] to the printer. */
    suspend fun write(command: ByteArray): Result<Unit> = mutex.withLock {
        if (!connection.isConnected()) {
            return@withLock Result.Failure(PrinterError.NotConnectedError())
        }
        connection.write(command)
    }

    /**
     * Exclusively writes [command] AND reads the printer's immediate reply as a single
     * transaction, so that no other task can interleave bytes between the request and the read.
     */
    suspend fun <T> writeThenRead(
        command: ByteArray,
        timeout: Long = 2000L,
        parser: (ByteArray) -> T,
    ): Result<T> = mutex.withLock {
        if (!connection.isConnected()) {
            return@withLock Result.Failure(PrinterError.NotConnectedError())
        }
        // The read stays under the same lock as the write, so the parsed reply belongs to this
        // command.
        connection.write(command)
            .flatMap { connection.read(timeout) }
            .map(parser)
    }
}
