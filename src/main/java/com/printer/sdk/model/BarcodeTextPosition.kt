package com.printer.sdk.model

/**
 * Barcode text position
 */
enum class BarcodeTextPosition {
    /**
     * NONE suppresses the human-readable text; BarcodeOptions defaults to BELOW.
     */
    NONE,
    ABOVE,
    BELOW,
    BOTH
}
