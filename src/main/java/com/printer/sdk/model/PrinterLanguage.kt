package com.printer.sdk.model

/**
 * Printer language options
 */
enum class PrinterLanguage {
    /**
     * Declaration order fixes each constant's ordinal and its place in values().
     */
    ENGLISH,
    CHINESE_SIMPLIFIED,
    CHINESE_TRADITIONAL,
}
