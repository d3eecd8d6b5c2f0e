package com.printer.sdk.util

import LZO_Compress.LZOCompress
import android.util.Log

/**
 * LZO compression wrapper around the native LZOCompress class.
 */
object LZOCompressor {

    private const val TAG = "LZOCompressor"

    /**
     * LZO compress data. If compression fails or does not make the data smaller,
     * returns the input unchanged.
     */
    fun compress(data: ByteArray): ByteArray {
        val compressed = tryCompress(data)
        if (compressed != null) return compressed
        Log.w(TAG, "compress: fallback to uncompressed data (${data.size} bytes)")
        return data
    }

    /**
     * Compress data in chunks (max [chunkSize] bytes per chunk), each chunk compressed independently.
     */
    fun compressInChunks(data: ByteArray, chunkSize: Int = 100 * 1024): List<ByteArray> {
        if (data.size <= chunkSize) {
            val c = tryCompress(data)
            // A single-chunk input still falls back to the raw bytes.
            return listOf(c ?: data)
        }
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + chunkSize, data.size)
            val chunk = data.copyOfRange(offset, end)
            val compressed = tryCompress(chunk)
            // Chunks may mix compressed and raw data, and nothing in the list marks which is
            // which.
            result.add(compressed ?: chunk)
            offset = end
        }
        return result
    }

    /**
     * Try to compress data using LZO.
     * Returns compressed bytes, or null if native lib unavailable or not effective.
     */
    fun tryCompress(data: ByteArray): ByteArray? {
        return try {
            // Empty input gives a zero-length buffer and outLen 0, so the result is null.
            val maxOutput = data.size * 2  // allow generous output buffer
            val resultArr = ByteArray(maxOutput)
            val outLen = IntArray(1)
            val workArr = ByteArray(64000)  // work memory for the native compressor
            val result = LZOCompress().lzoCompressData(data, data.size, resultArr, outLen, workArr)
            Log.d(TAG, "tryCompress: input=${data.size}, result=$result, outLen=${outLen[0]}")
            // Output is accepted only when strictly smaller than the input. The native result code
            // is logged but not checked here.
            if (outLen[0] > 0 && outLen[0] < data.size) {
                Log.d(TAG, "tryCompress OK: ${data.size} -> ${outLen[0]} (${outLen[0]*100/data.size}%)")
                resultArr.copyOf(outLen[0])
            } else {
                Log.w(TAG, "tryCompress FAIL: result=$result, outLen=${outLen[0]}, inLen=${data.size} " +
                    "(result!=0=${result != 0}, outLen<=0=${outLen[0] <= 0}, outLen>=inLen=${outLen[0] >= data.size})")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "tryCompress exception: ${e.message}", e)
            null
        } catch (e: LinkageError) {
            // The native library is missing or failed to load.
            Log.e(TAG, "tryCompress native library unavailable: ${e.message}", e)
            null
        }
    }

    /**
     * Check if the LZO native library is available and functional.
     */
    fun isAvailable(): Boolean {
        return try {
            // Success here only means the class could be constructed; no compression is attempted.
            LZOCompress()
            true
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }
}
