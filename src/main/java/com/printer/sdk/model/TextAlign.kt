package com.printer.sdk.model

/**
 * Horizontal text alignment
 */
enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT
}
