package com.printer.sdk.model

/**
 * Compression types for image data
 */
enum class CompressionType {
    /**
     * No compression - raw bitmap data
     */
    NONE,
    
    /**
     * LZO compression for bitmap data
     */
    LZO
}
