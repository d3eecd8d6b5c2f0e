package com.printer.sdk.model

/**
 * Barcode types supported
 */
enum class BarcodeType {
    /**
     * Digit counts noted below are whole-symbol lengths, including the check digit.
     */
    CODE128,     // Alphanumeric, widely used
    CODE39,      // Alphanumeric, limited character set
    EAN13,       // 13 digits, retail products
    EAN8,        // 8 digits, small packages
    UPCA,        // 12 digits, US products
    UPCE,        // Compact UPC
    ITF,         // Interleaved 2 of 5
    CODABAR      // Numeric with special characters
}
