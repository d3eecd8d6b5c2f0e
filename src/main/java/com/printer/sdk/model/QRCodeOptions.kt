package com.printer.sdk.model

/**
 * QR code options
 */
data class QRCodeOptions(
    val size: Int = 6,
    val errorCorrection: QRErrorCorrection = QRErrorCorrection.M,
    val rotation: Int = 0
)
