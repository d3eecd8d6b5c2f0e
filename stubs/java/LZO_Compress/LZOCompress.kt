// Stand-in for the vendor's LZO_Compress.LZOCompress class, which is not available here.
// It hands the work on to the served package org.anarres.lzo:lzo-core (LZO1X-1).
package LZO_Compress

import org.anarres.lzo.LzoAlgorithm
import org.anarres.lzo.LzoLibrary
import org.anarres.lzo.lzo_uintp

class LZOCompress {

    /**
     * Compresses the first [srcLen] bytes of [src] into [dst] as LZO1X. The compressed length goes
     * to outLen[0]; returns 0 on success, the library's error code otherwise. [work] is the
     * vendor's scratch memory, which this compressor does not need.
     */
    @Suppress("UNUSED_PARAMETER")
    fun lzoCompressData(src: ByteArray, srcLen: Int, dst: ByteArray, outLen: IntArray, work: ByteArray): Int {
        val length = lzo_uintp(dst.size)
        val code = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null)
            .compress(src, 0, srcLen, dst, 0, length)
        outLen[0] = if (code == 0) length.value else 0
        return code
    }
}
