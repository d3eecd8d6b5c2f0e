package com.printer.sdk.model

/**
 * Text options for ESC/POS and TSPL text
 */
data class TextOptions(
    val align: TextAlign = TextAlign.LEFT,
    val bold: Boolean = false,
    val underline: Boolean = false,
    val reverse: Boolean = false,
    val fontSmall: Boolean = false,
    /** ESC/POS GS ! nibble: 0 is normal width */
    val widthMultiplier: Int = 0,
    /** ESC/POS GS ! nibble: 0 is normal height */
    val heightMultiplier: Int = 0,
    val fontSize: Int = 24
)
