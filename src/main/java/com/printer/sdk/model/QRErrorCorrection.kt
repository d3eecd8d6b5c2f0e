package com.printer.sdk.model

/**
 * QR code error correction level
 */
enum class QRErrorCorrection {
    L,
    M,
    Q,
    H
}
