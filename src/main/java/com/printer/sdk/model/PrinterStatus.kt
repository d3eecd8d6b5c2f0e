package com.printer.sdk.model

/**
 * Printer status parsed from a status reply; each generator sets the flags its protocol reports.
 */
data class PrinterStatus(
    val isValid: Boolean = false,
    val isPaperNearEnd: Boolean = false,
    val isPaperOut: Boolean = false,
    val isOnline: Boolean = false,
    val isError: Boolean = false,
    val isCoverOpen: Boolean = false,
    val isCutterError: Boolean = false,
    val isCashDrawerError: Boolean = false,
    val isPaused: Boolean = false,
    val isRibbonOut: Boolean = false,
    val isPrinting: Boolean = false,
    val isPaperEmpty: Boolean = false,
    val isHeadOpen: Boolean = false,
    val isPaperJammed: Boolean = false,
    val isVoltageError: Boolean = false,
    val isOverheating: Boolean = false,
    val temperature: Int? = null,
    val batteryLevel: Int? = null
)
