package com.printer.sdk.model

/**
 * WiFi mode enumeration
 */
enum class WifiMode(val value: Int) {
    AP(1),
    STATION(2)
}
