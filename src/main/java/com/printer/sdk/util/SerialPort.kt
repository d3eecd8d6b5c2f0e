package com.printer.sdk.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Serial port helper.
 * Provides native library loading and exposes file streams for serial I/O.
 */
class SerialPort(device: File, flags: Int, context: Context?) {

    private var mFd: FileDescriptor? = null
    private var mFileInputStream: FileInputStream? = null
    private var mFileOutputStream: FileOutputStream? = null

    /** Input stream for reading from the serial port */
    val inputStream: FileInputStream?
        get() = mFileInputStream

    /** Output stream for writing to the serial port */
    val outputStream: FileOutputStream?
        get() = mFileOutputStream

    /**
     * This static block runs once per process, when the class is first initialised.
     */
    companion object {
        private const val TAG = "SerialPort"

        /**
         * A load failure is only logged; a later call to open, close or clear would then throw
         * UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("prt_serial_port")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load serial port library", e)
            }
        }

        /**
         * Open the serial port natively
         * @param path Device path (e.g. /dev/ttyS0)
         * @param baudrate Baud rate
         * @param flags Opening flags
         * @return FileDescriptor of the opened port
         */
        @JvmStatic
        external fun open(path: String, baudrate: Int, flags: Int): FileDescriptor

        /**
         * @return platform close status code
         */
        @JvmStatic
        external fun close(): Int

        /**
         * Clear the serial port buffers
         * @return platform clear status code
         */
        @JvmStatic
        external fun clear(): Int
    }

    init {
        try {
            // Missing read or write permission is only reported as a warning; construction still
            // goes on.
            if (!device.canRead() || !device.canWrite()) {
                Log.w(TAG, "Serial port does not have read/write permissions: ${device.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check serial port permissions", e)
        }
    }
}
