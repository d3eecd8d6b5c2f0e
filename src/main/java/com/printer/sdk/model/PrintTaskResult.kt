package com.printer.sdk.model

/**
 * Print task result with status
 */
data class PrintTaskResult(
    val id: Int,
    val status: Int
)
