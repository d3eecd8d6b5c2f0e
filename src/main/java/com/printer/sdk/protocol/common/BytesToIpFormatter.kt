package com.printer.sdk.protocol.common

// Formats one byte of an IP address as its unsigned decimal value.
private class BytesToIpFormatter(
    private val bytes: ByteArray
) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = (bytes[index].toInt() and 0xFF).toString()
}
