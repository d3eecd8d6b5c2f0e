/*
 * Maps each WiFi encryption kind to an integer code, with a lookup from a code back to its
 * constant.
 */
package com.printer.sdk.model

/**
 * WiFi encryption types
 */
enum class WifiEncryption(val value: Int) {
    OPEN(0),
    WEP(1),
    WPA2_PSK(2),
    WPA_WPA2_PSK(3),
    WPA_PSK(4),
    WPA(5),
    WPA2(6),
    SAE(7),
    WPA3_WPA2_PSK_MIX(8),
    UNKNOWN(9);

    companion object {
        /**
         * Get WifiEncryption from value
         */
        fun fromValue(value: Int): WifiEncryption? {
            // A linear scan over all constants; any code outside 0 to 9 returns null.
            return values().find { it.value == value }
        }
    }
}
