package com.printer.sdk.model

/**
 * Barcode options
 */
data class BarcodeOptions(
    val height: Int = 50,
    val width: Int = 2,
    val textPosition: BarcodeTextPosition = BarcodeTextPosition.BELOW,
    val rotation: Int = 0
)
