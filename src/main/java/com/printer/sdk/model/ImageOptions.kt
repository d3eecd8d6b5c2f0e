package com.printer.sdk.model

/**
 * Image rendering options
 */
data class ImageOptions(
    val ditheringAlgorithm: DitheringAlgorithm = DitheringAlgorithm.DIFFUSION,
    val threshold: Int = -1,
    val compression: CompressionType = CompressionType.NONE,
    val maxWidth: Int? = null
)
