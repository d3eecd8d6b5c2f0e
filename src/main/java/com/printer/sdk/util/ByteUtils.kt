/*
 * Converts integers to and from little-endian bytes, computes CRC-32, and concatenates or
 * hex-prints byte arrays for the command builders; every member is stateless.
 */
package com.printer.sdk.util

import java.util.zip.CRC32

/**
 * Little-endian conversions and byte array helpers used by the command builders
 */
object ByteUtils {

    /**
     * Keeps only the low 16 bits: 384 (0x0180) gives [0x80, 0x01], and 65536 gives [0, 0].
     */
    fun intTo2BytesLE(value: Int): ByteArray =
        byteArrayOf((value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte())

    fun intTo4BytesLE(value: Int): ByteArray = byteArrayOf(
        (value and 0xFF).toByte(),
        ((value shr 8) and 0xFF).toByte(),
        ((value shr 16) and 0xFF).toByte(),
        ((value shr 24) and 0xFF).toByte()
    )

    /**
     * Needs at least two bytes; masking with 0xFF stops negative bytes from sign-extending, so
     * [0x40, 0x02] reads as 576.
     */
    fun bytesToInt2LE(bytes: ByteArray): Int =
        (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)

    /** Reads the first four bytes; any further bytes are ignored. */
    fun bytesToInt4LE(bytes: ByteArray): Int =
        (bytes[0].toInt() and 0xFF) or
            ((bytes[1].toInt() and 0xFF) shl 8) or
            ((bytes[2].toInt() and 0xFF) shl 16) or
            ((bytes[3].toInt() and 0xFF) shl 24)

    /**
     * CRC32 yields an unsigned 32-bit Long; toInt keeps its bits, so checksums at or above 2^31
     * come out negative.
     */
    fun crc32(data: ByteArray): Int = CRC32().apply { update(data) }.value.toInt()

    /**
     * Sizes the result once and copies each array in at its running offset; with no arguments the
     * result is an empty array.
     */
    fun merge(vararg arrays: ByteArray): ByteArray {
        val result = ByteArray(arrays.sumOf { it.size })
        var offset = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }

    /**
     * Writes two uppercase hex digits per byte with no separator, so [0x0A, 0xFF] gives "0AFF".
     */
    fun bytesToHexString(data: ByteArray): String =
        data.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
