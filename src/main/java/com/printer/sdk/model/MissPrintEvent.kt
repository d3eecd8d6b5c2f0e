package com.printer.sdk.model

/**
 * Printer event types
 */
enum class MissPrintEvent {
    /**
     * Delivered through MissPrintListener.onEvent together with an optional task id.
     */
    FINISH,
    ERROR,
    END,
    CLEAN
}
