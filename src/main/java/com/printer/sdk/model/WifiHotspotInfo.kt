package com.printer.sdk.model

/**
 * WiFi hotspot information returned by a scan
 */
data class WifiHotspotInfo(
    val index: String,
    val name: String,
    val security: String,
    val encryption: String,
    val signalStrength: String
)
