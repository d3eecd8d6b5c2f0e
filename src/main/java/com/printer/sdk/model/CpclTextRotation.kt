package com.printer.sdk.model

/**
 * Text rotation for CPCL
 */
enum class CpclTextRotation(val command: String) {
    /**
     * Command keywords differ in form: short T/T90, long TEXT180/TEXT270.
     */
    NORMAL("T"),
    ROTATE_90("T90"),
    ROTATE_180("TEXT180"),
    ROTATE_270("TEXT270")
}
