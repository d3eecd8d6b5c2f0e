package com.printer.sdk.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.printer.sdk.model.DitheringAlgorithm
import kotlin.math.max
import kotlin.math.min

/**
 * 图像处理工具类
 * 提供位图处理、单色转换、对比度和亮度调整等功能
 * 
 */
object ImageProcessor {

    /** 热敏打印纸宽度常量（像素，203dpi） */
    object PaperWidth {
        /**
         * Each width is 8 dots per mm times the paper width, e.g. 8 × 58 = 464, so every row fills
         * whole bytes.
         */
        const val MM_58 = 464   // 58mm 打印纸
        const val MM_80 = 640   // 80mm 打印纸
        const val MM_110 = 880  // 110mm 打印纸
    }

    /**
     * Cluster dithering (8x8 ordered matrix)
     */
    private fun clusterDithering(pixels: IntArray, width: Int, height: Int) {
        // Thresholds run 0..63 to match gray shifted right by 2. The `and 0x07` indexing repeats
        // the 8x8 tile across the image.
        val matrix = arrayOf(
            byteArrayOf(24, 10, 12, 26, 35, 47, 49, 37),
            byteArrayOf(8, 0, 2, 14, 45, 59, 61, 51),
            byteArrayOf(22, 6, 4, 16, 43, 57, 63, 53),
            byteArrayOf(30, 20, 18, 28, 33, 41, 55, 39),
            byteArrayOf(34, 46, 48, 36, 25, 11, 13, 27),
            byteArrayOf(44, 58, 60, 50, 9, 1, 3, 15),
            byteArrayOf(42, 56, 62, 52, 23, 7, 5, 17),
            byteArrayOf(32, 40, 54, 38, 31, 21, 19, 29)
        )

        for (y in 0 until height) {
            for (x in 0 until width) {
                val offset = y * width + x
                val threshold = matrix[y and 0x07][x and 0x07]
                // Example: gray 100 shr 2 = 25, which gives white against threshold 24 and black
                // against 26.
                val value = pixels[offset] shr 2
                // Output is only 0 or 255, so any later threshold from 1 to 255 splits it the same
                // way.
                pixels[offset] = if (value < threshold.toInt() and 0xff) 0 else 255
            }
        }
    }

    /**
     * Floyd-Steinberg style error diffusion dithering
     */
    private fun diffusionDithering(pixels: IntArray, width: Int, height: Int) {
        for (y in 0 until height) {
            for (x in 0 until width) {
                val offset = y * width + x
                val value = pixels[offset]
                val color = if (value < 128) 0 else 255
                pixels[offset] = color
                // Error goes 7/16 right and 3/16, 5/16, 1/16 onto the next row. Integer division
                // truncates, e.g. error 10 gives 70 / 16 = 4.
                val error = value - color

                // Pixels not yet visited may drift outside 0..255; this is harmless because they
                // are only compared against 128.
                if (x + 1 < width) pixels[offset + 1] += error * 7 / 16
                if (y + 1 < height) {
                    if (x > 0) pixels[offset + width - 1] += error * 3 / 16
                    pixels[offset + width] += error * 5 / 16
                    if (x + 1 < width) pixels[offset + width + 1] += error / 16
                }
            }
        }
    }

    /**
     * Otsu's method for optimal threshold calculation
     */
    private fun getThreshold(pixels: IntArray, width: Int, height: Int): Int {
        // Values must be in 0..255 or the histogram index throws; this is why it runs before
        // dithering.
        val histData = IntArray(256)
        var sum = 0

        for (i in 0 until width * height) {
            val gray = pixels[i]
            sum += gray
            histData[gray]++
        }

        val total = width * height
        var bestThreshold = 0
        var sumB = 0
        var wB = 0
        var maxVariance = 0.0

        for (threshold in 0 until 256) {
            wB += histData[threshold]
            // Skips levels with an empty background class. The break below stops once the
            // foreground class is empty, so a single-gray image returns 1.
            if (wB == 0) continue
            val wF = total - wB
            if (wF == 0) break
            sumB += threshold * histData[threshold]
            val mB = sumB.toDouble() / wB
            val mF = (sum - sumB).toDouble() / wF
            // Between-class variance, using class weights normalised by total: wB/total × wF/total
            // × (mB − mF)².
            val variance = wB.toDouble() / total * (1.0 - wB.toDouble() / total) * (mB - mF) * (mB - mF)

            if (variance > maxVariance) {
                maxVariance = variance
                bestThreshold = threshold
            }
        }

        // The background class holds the levels up to bestThreshold, and callers take gray below
        // the returned value as dark, so the split level itself goes with the dark side.
        return bestThreshold + 1
    }

    /**
     * 亮度调整
     * @param bitmap 源位图
     * @param value  亮度偏移值
     * @return 亮度调整后的新位图
     */
    fun adjustBrightness(bitmap: Bitmap, value: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // Color.rgb always sets alpha to 255, so transparency in the source is lost.
        val result = Bitmap.createBitmap(w, h, bitmap.config ?: Bitmap.Config.ARGB_8888)

        for (x in 0 until w) {
            for (y in 0 until h) {
                val pixel = bitmap.getPixel(x, y)
                var r = Color.red(pixel) + value
                var g = Color.green(pixel) + value
                var b = Color.blue(pixel) + value
                // Clamp to 0-255
                r = min(max(r, 0), 255)
                g = min(max(g, 0), 255)
                b = min(max(b, 0), 255)
                result.setPixel(x, y, Color.rgb(r, g, b))
            }
        }
        return result
    }

    /**
     * 对比度调整
     * @param bitmap 源位图
     * @param factor 对比度系数，正值增强对比度，负值降低对比度
     * @return 对比度调整后的新位图
     */
    fun adjustContrast(bitmap: Bitmap, factor: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val result = Bitmap.createBitmap(w, h, bitmap.config ?: Bitmap.Config.ARGB_8888)
        // factor 0 gives c = 1 (no change); factor 1 gives c ≈ 129.5. The denominator reaches zero
        // at factor = 259/255.
        val c = (259f * (255f * factor + 255f)) / (255f * (259f - 255f * factor))

        for (x in 0 until w) {
            for (y in 0 until h) {
                val pixel = bitmap.getPixel(x, y)
                var r = (c * (Color.red(pixel) - 128) + 128).toInt()
                var g = (c * (Color.green(pixel) - 128) + 128).toInt()
                var b = (c * (Color.blue(pixel) - 128) + 128).toInt()
                // Clamp to 0-255
                r = min(max(r, 0), 255)
                g = min(max(g, 0), 255)
                b = min(max(b, 0), 255)
                result.setPixel(x, y, Color.rgb(r, g, b))
            }
        }
        return result
    }

    /**
     * Convert bitmap to monochrome using a chosen dithering algorithm.
     * Each row is padded to whole bytes.
     * @param bitmap source bitmap
     * @param threshold grayscale threshold (-1 = auto Otsu)
     * @param algorithm THRESHOLD / DIFFUSION / CLUSTER (see DitheringAlgorithm)
     * @param invertBits when true: 1=white, 0=black
     */
    fun bitmapToMonochrome(
        bitmap: Bitmap,
        threshold: Int = -1,
        algorithm: DitheringAlgorithm = DitheringAlgorithm.THRESHOLD,
        invertBits: Boolean = false,
    ): ByteArray {
        // Always work on an ARGB_8888 copy of the source
        val safeBitmap = if (bitmap.isRecycled) {
            error("Can't call getPixels() on a recycled bitmap")
        } else {
            // The ARGB_8888 copy lets getPixels read every pixel the same way whatever the source
            // config; the copy is released in finally.
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }
        try {
            val w = safeBitmap.width
            val h = safeBitmap.height

            val rgbPixels = IntArray(w * h)
            safeBitmap.getPixels(rgbPixels, 0, w, 0, 0, w, h)

            // Grayscale with double precision weights: 0.29891*R + 0.58661*G + 0.11448*B
            val pixels = IntArray(w * h)
            for (i in pixels.indices) {
                val c = rgbPixels[i]
                // Weights sum to 1.0, so gray stays within 0..255.
                val gray = (0.29891 * Color.red(c) + 0.58661 * Color.green(c) + 0.11448 * Color.blue(c)).toInt()
                // Transparent pixels stand on white paper, so gray is blended toward 255 by alpha.
                pixels[i] = (gray * Color.alpha(c) + 255 * (255 - Color.alpha(c))) / 255
            }

            // The threshold is taken before dithering, so Otsu sees the real grayscale histogram
            // rather than 0/255 output.
            val finalThreshold = if (threshold == -1) getThreshold(pixels, w, h) else threshold
            when (algorithm) {
                DitheringAlgorithm.DIFFUSION -> diffusionDithering(pixels, w, h)
                DitheringAlgorithm.CLUSTER -> clusterDithering(pixels, w, h)
                else -> { /* no dithering */ }
            }

            // Example: w = 464 gives 58 bytes; w = 465 gives 59, and the last byte uses only its
            // top bit.
            val bytesPerRow = (w + 7) / 8
            val output = ByteArray(bytesPerRow * h)

            for (y in 0 until h) {
                for (x in 0 until w) {
                    val gray = pixels[y * w + x]
                    // invertBits only swaps which side of the threshold sets a bit.
                    val isDark = if (invertBits) (gray >= finalThreshold) else (gray < finalThreshold)
                    if (isDark) {
                        val byteIndex = y * bytesPerRow + x / 8
                        // The most significant bit holds the leftmost pixel of each group of 8.
                        val bitPos = 7 - (x % 8)
                        output[byteIndex] = (output[byteIndex].toInt() or (1 shl bitPos)).toByte()
                    }
                }
            }

            return output
        } finally {
            // Only the internal copy is recycled; the caller's bitmap is never touched.
            if (safeBitmap !== bitmap && !safeBitmap.isRecycled) {
                safeBitmap.recycle()
            }
        }
    }

    /**
     * 3-arg overload.
     * `dithering = true` → Floyd-Steinberg diffusion; false → threshold.
     */
    fun bitmapToMonochrome(bitmap: Bitmap, threshold: Int = -1, dithering: Boolean = false): ByteArray =
        bitmapToMonochrome(bitmap, threshold, if (dithering) DitheringAlgorithm.DIFFUSION else DitheringAlgorithm.THRESHOLD)

    /**
     * 按指定宽度调整位图大小
     * 仅当当前宽度大于目标宽度时才缩放
     * @param bitmap 源位图
     * @param maxWidth 目标宽度（像素）
     * @return 缩放后的位图，或原始位图（不需要缩放时）
     */
    fun resizeBitmap(bitmap: Bitmap, maxWidth: Int): Bitmap {
        if (bitmap.width <= maxWidth) {
            return bitmap
        }
        val ratio = maxWidth.toFloat() / bitmap.width.toFloat()
        // Example: 1000×500 with maxWidth 464 gives ratio 0.464 and height 232.
        val targetHeight = (ratio * bitmap.height).toInt()
        return Bitmap.createScaledBitmap(bitmap, maxWidth, targetHeight, true)
    }

    /**
     * 根据打印纸规格按指定 DPI（默认 203）调整位图宽度
     * @param bitmap 源位图
     * @param paperSize 纸张规格（mm）
     * @return 适配宽度后的位图
     */
    fun resizeToPaperWidth(bitmap: Bitmap, paperSize: Int, dpi: Int = 203): Bitmap {
        val targetWidth = when (paperSize) {
            // 203 × 58 / 25.4 ≈ 463.5, truncated to 463; 80 mm gives 639. These are one less than
            // the PaperWidth values.
            58 -> (dpi * 58 / 25.4).toInt()
            80 -> (dpi * 80 / 25.4).toInt()
            else -> (dpi * paperSize / 25.4).toInt()
        }
        return resizeBitmap(bitmap, targetWidth)
    }

    /**
     * 旋转位图
     * @param bitmap 源位图
     * @param degrees 旋转角度
     * @return 旋转后的新位图
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // Angles other than multiples of 90 enlarge the output to the rotated bounding box.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
