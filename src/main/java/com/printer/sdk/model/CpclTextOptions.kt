package com.printer.sdk.model

/**
 * CPCL-specific text options
 */
data class CpclTextOptions(
    val fontSize: Int = 24,
    val bold: Int = 0
)
