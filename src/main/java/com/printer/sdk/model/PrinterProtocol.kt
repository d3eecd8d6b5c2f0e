package com.printer.sdk.model

/**
 * Printer protocol types
 */
enum class PrinterProtocol {
    /**
     * Declaration order fixes each constant's ordinal and its place in values().
     */
    ESC_POS,
    TSPL,
    CPCL,
    ZPL,
}
