/*
 * Implements the printer connection over a local serial device: it opens a device path at a baud
 * rate and exchanges raw bytes through file streams built on the descriptor that SerialPort.open
 * returns. connect validates the parameters, calls disconnect to clear any previous session,
 * checks that the device file exists and then opens it inside a 5-second timeout. read and write
 * only proceed while isConnected holds, which needs both the connected flag and the descriptor
 * that connect sets. disconnect closes the streams and resets that state. Each method runs on
 * Dispatchers.IO and turns caught exceptions into Result.Failure with a UXPErrorCode.
 */
package com.printer.sdk.connection

import android.content.Context
import android.util.Log
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.util.PrinterIoLogger
import com.printer.sdk.util.SerialPort
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SerialConnection(private val context: Context) : PrinterConnection {
    private val TAG = "SerialConnection"
    
    private var serialPort: SerialPort? = null
    /**
     * Both streams are built on this descriptor, and isConnected treats a null here as
     * disconnected even if the flag is set.
     */
    private var fileDescriptor: FileDescriptor? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var connected: Boolean = false // 跟踪连接状态
    
    override suspend fun connect(params: ConnectionParams): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (params !is ConnectionParams.SerialPort) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Expected SerialPort connection parameters",
                        errorCode = UXPErrorCode.SerialParamsInvalid.value
                    )
                )
            }
            
            // 验证参数
            if (params.path.isBlank()) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Serial port path cannot be empty",
                        errorCode = UXPErrorCode.SerialPathEmpty.value
                    )
                )
            }
            
            // Zero and negative rates are rejected; no upper bound is checked here, so any
            // positive value goes on to SerialPort.open.
            if (params.baudRate <= 0) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Invalid baud rate: ${params.baudRate}",
                        errorCode = UXPErrorCode.BaudRateInvalid.value
                    )
                )
            }
            
            // 断开现有连接
            disconnect()
            
            // 检查设备文件是否存在
            val devFile = File(params.path)
            // This only tests that the path exists; a node that exists but cannot be opened is
            // handled by the open step below or by the catch.
            if (!devFile.exists()) {
                return@withContext Result.Failure(
                    PrinterError.ConnectionError(
                        "Serial port device not found: ${params.path}",
                        errorCode = UXPErrorCode.SerialDeviceNotFound.value
                    )
                )
            }
            
            // 联通性检查：在超时内完成打开与流就绪
            val openResult = withTimeout(5000) {
                // 使用 SerialPort 库打开串口
                serialPort = SerialPort(
                    devFile,
                    0,
                    context
                )
                
                // A null descriptor means the open failed without throwing, so it is reported as
                // SerialOpenFail instead of reaching the catch.
                fileDescriptor = SerialPort.open(params.path, params.baudRate, 0)
                if (fileDescriptor == null) {
                    // This makes the Failure the value of withTimeout, so openResult carries it
                    // out; connected stays false on this path.
                    return@withTimeout Result.Failure(
                        PrinterError.ConnectionError(
                            "Failed to open serial port: ${params.path}",
                            errorCode = UXPErrorCode.SerialOpenFail.value
                        )
                    )
                }
                
                // 创建输入输出流
                inputStream = FileInputStream(fileDescriptor)
                outputStream = FileOutputStream(fileDescriptor)
                // The flag is set only after both streams exist, so read and write never see
                // connected without usable streams.
                connected = true
            }
            // On success the block's value is Unit, so only the Failure case needs handling; a
            // timeout throws instead and lands in the catch.
            if (openResult is Result.Failure) {
                return@withContext openResult
            }
            
            Log.d(TAG, "Serial port connected: ${params.path} @ ${params.baudRate} baud")
            Result.Success(Unit)
        } catch (e: Exception) {
            // Clearing the flag makes isConnected false, so later reads and writes return
            // NotConnectedError.
            connected = false
            Result.Failure(
                PrinterError.ConnectionError(
                    "Failed to connect via serial port: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.SerialConnectFail.value
                )
            )
        }
    }
    
    /**
     * Nullable closes let this run when nothing is open, which is why connect can call it before
     * every new open.
     */
    override suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            inputStream?.close()
            outputStream?.close()
            
            // The static close takes no descriptor and is called even when no port was opened
            // through this instance.
            SerialPort.close()
            
            // State is reset only if every close above succeeded; if one throws, the fields and
            // the connected flag keep their old values.
            inputStream = null
            outputStream = null
            fileDescriptor = null
            serialPort = null
            connected = false
            
            Log.d(TAG, "Serial port disconnected")
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.ConnectionError(
                    "Failed to disconnect: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.DisconnectFail.value
                )
            )
        }
    }
    
    override fun isConnected(): Boolean {
        // 检查串口是否真正连接（基于打开状态，而不是打印机状态）
        return connected && fileDescriptor != null
    }
    
    /**
     * Polls available() until bytes arrive or the timeout passes, sleeping timeout/10 ms between
     * polls; with timeout 1000 it checks about every 100 ms, roughly 10 times.
     */
    override suspend fun read(timeout: Long): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }
            
            val input = inputStream ?: return@withContext Result.Failure(
                PrinterError.NotConnectedError(
                    "Input stream is null",
                    errorCode = UXPErrorCode.InputStreamNull.value
                )
            )
            
            // 带超时的读取
            var data = ByteArray(0)
            // A timeout of 0 or less skips the loop entirely and returns an empty array as
            // Success, the same result as waiting with no data.
            val start = System.currentTimeMillis()
            val sleepMs = timeout / 10
            while (System.currentTimeMillis() - start < timeout) {
                val available = input.available()
                if (available > 0) {
                    // Only the bytes available at the first non-empty poll are returned, so a
                    // longer reply may arrive over several read calls.
                    data = ByteArray(available)
                    input.read(data)
                    PrinterIoLogger.logRead("Serial", data)
                    Log.d(TAG, "Serial port read: ${available} bytes")
                    break
                } else {
                    // For timeouts under 10 ms sleepMs is 0, so the loop polls continuously; the
                    // sleep blocks the IO thread either way.
                    Thread.sleep(sleepMs)
                }
            }
            Result.Success(data)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to read data: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.ReadDataFail.value
                )
            )
        }
    }
    
    /**
     * An empty array is rejected instead of being treated as a no-op write.
     */
    override suspend fun write(data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (!isConnected()) {
                return@withContext Result.Failure(PrinterError.NotConnectedError())
            }
            
            if (data.isEmpty()) {
                return@withContext Result.Failure(
                    PrinterError.InvalidParameterError(
                        "Data cannot be empty",
                        errorCode = UXPErrorCode.DataEmpty.value
                    )
                )
            }
            
            val output = outputStream ?: return@withContext Result.Failure(
                PrinterError.NotConnectedError(
                    "Output stream is null",
                    errorCode = UXPErrorCode.OutputStreamNull.value
                )
            )
            
            // 分块写入
            var offset = 0
            // Data is sent in 10000-byte pieces with a flush after each; 25000 bytes go out as
            // 10000, 10000, then 5000.
            val chunk = 10000
            while (offset < data.size) {
                val n = minOf(chunk, data.size - offset)
                output.write(data, offset, n)
                output.flush()
                offset += n
            }
            // Logging happens only after every chunk is written; if a chunk throws, the earlier
            // chunks have already been sent and a Failure is returned.
            PrinterIoLogger.logWrite("Serial", data)
            Log.d(TAG, "Serial port write: ${data.size} bytes")
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to write data: ${e.message}",
                    cause = e,
                    errorCode = UXPErrorCode.WriteDataFail.value
                )
            )
        }
    }
    
    companion object {
        /**
         * 获取可用的串口设备列表
         */
        fun getAvailableDevices(): List<String> {
            // Fixed device names that the probe checks; ports with other names are not reported.
            val candidates = listOf(
                "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3",
                "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2",
                "/dev/ttyACM0", "/dev/ttyACM1"
            )
            // A device is listed only if its file exists, which says nothing about whether it can
            // be opened.
            return candidates.filter { File(it).exists() }
        }
    }
}
