package com.printer.sdk.model

/**
 * Image processing options for thermal printing
 */
data class ImageProcessingOptions(
    val rotation: Int = 0,
    val paperWidth: Int = 0,
    val maxWidth: Int = 576,
    val brightness: Int = 0,
    val contrast: Float = 1.0f,
    val threshold: Int = 128,
    val ditheringAlgorithm: DitheringAlgorithm = DitheringAlgorithm.THRESHOLD,
    val dpi: Int = 203
)
