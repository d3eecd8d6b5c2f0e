package com.printer.sdk.model

/**
 * Which printer state a query asks for
 */
enum class PrinterStateType {
    PRINT_RESULT,
    END_STATUS
}
