/*
 * Exposes printer queries, settings, font download and firmware upgrade as suspend functions. Each
 * one forwards its arguments unchanged to a single CommonCommands instance built over the supplied
 * connection, and returns that call's Result as it is. The class keeps no state beyond that one
 * object, so every method shares one connection and whatever ordering or concurrency rules
 * CommonCommands and the connection impose. Nothing here puts calls in sequence, so a caller that
 * needs several calls in a fixed order must make them in that order itself.
 */
package com.printer.sdk

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PaperType
import com.printer.sdk.model.PrinterLanguage
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiEncryption
import com.printer.sdk.model.WifiHotspotInfo
import com.printer.sdk.model.WifiMode
import com.printer.sdk.protocol.common.CommonCommands

/**
 * The constructor is internal, so only code in the same module can create an instance. The
 * connection is not stored as a property; it is only handed to CommonCommands.
 */
class CommonPrinter internal constructor(connection: PrinterConnection) {

    /**
     * This is created once per instance, and every method below goes through it, so all of them
     * use the connection given at construction.
     */
    private val commonCommands = CommonCommands(connection)

    /**
     * Getters return whatever CommonCommands produced, wrapped in Result. Nothing is cached here,
     * so each call reaches CommonCommands again.
     */
    suspend fun getPrinterModel(): Result<String> = commonCommands.getPrinterModel()
    suspend fun getPrinterVersion(): Result<String> = commonCommands.getPrinterVersion()
    suspend fun getPrintWidth(): Result<Int> = commonCommands.getPrintWidth()
    /**
     * Setters pass values through with no range check at this level; any validation of width,
     * density, mode or code page values happens in CommonCommands or not at all.
     */
    suspend fun setPrintWidth(width: Int): Result<Unit> = commonCommands.setPrintWidth(width)
    suspend fun getSerialNumber(): Result<String> = commonCommands.getSerialNumber()
    suspend fun setPrintDensity(density: Int): Result<Unit> = commonCommands.setPrintDensity(density)
    suspend fun getPaperType(): Result<PaperType> = commonCommands.getPaperType()
    suspend fun setPaperType(paperType: PaperType): Result<Unit> = commonCommands.setPaperType(paperType)
    suspend fun getBatteryLevel(): Result<Int> = commonCommands.getBatteryLevel()
    suspend fun getArabicTextTransform(): Result<Int> = commonCommands.getArabicTextTransform()
    suspend fun setArabicTextTransform(mode: Int): Result<Unit> = commonCommands.setArabicTextTransform(mode)
    suspend fun getVietnameseTextTransform(): Result<Int> = commonCommands.getVietnameseTextTransform()
    suspend fun setVietnameseTextTransform(mode: Int): Result<Unit> = commonCommands.setVietnameseTextTransform(mode)
    suspend fun getEthernetSwitch(): Result<Boolean> = commonCommands.getEthernetSwitch()
    suspend fun setEthernetSwitch(enabled: Boolean): Result<Unit> = commonCommands.setEthernetSwitch(enabled)
    suspend fun getWifiSwitch(): Result<Boolean> = commonCommands.getWifiSwitch()
    suspend fun setWifiSwitch(enabled: Boolean): Result<Unit> = commonCommands.setWifiSwitch(enabled)
    /**
     * The mode comes back as a raw Int, while setWifiMode takes the WifiMode type, so a value read
     * here is not directly the type the setter accepts.
     */
    suspend fun getPrinterWifiMode(): Result<Int> = commonCommands.getPrinterWifiMode()
    suspend fun getUtf8InputMode(): Result<Int> = commonCommands.getUtf8InputMode()
    suspend fun setUtf8InputMode(mode: Int): Result<Unit> = commonCommands.setUtf8InputMode(mode)
    suspend fun getWifiStaSsid(): Result<String> = commonCommands.getWifiStaSsid()
    suspend fun setWifiStaSsid(ssid: String): Result<Unit> = commonCommands.setWifiStaSsid(ssid)
    suspend fun getWifiStaPassword(): Result<String> = commonCommands.getWifiStaPassword()
    suspend fun setWifiStaPassword(password: String): Result<Unit> = commonCommands.setWifiStaPassword(password)
    suspend fun getWifiStaDhcp(): Result<Boolean> = commonCommands.getWifiStaDhcp()
    suspend fun setWifiStaDhcp(enabled: Boolean): Result<Unit> = commonCommands.setWifiStaDhcp(enabled)
    suspend fun getWifiStaIp(): Result<String> = commonCommands.getWifiStaIp()
    suspend fun setWifiStaIp(ip: String): Result<Unit> = commonCommands.setWifiStaIp(ip)
    suspend fun getWifiStaEncryption(): Result<WifiEncryption> = commonCommands.getWifiStaEncryption()
    suspend fun setWifiStaEncryption(encryption: WifiEncryption): Result<Unit> = commonCommands.setWifiStaEncryption(encryption)
    suspend fun getWifiApSsid(): Result<String> = commonCommands.getWifiApSsid()
    suspend fun setWifiApSsid(ssid: String): Result<Unit> = commonCommands.setWifiApSsid(ssid)
    suspend fun getWifiApPassword(): Result<String> = commonCommands.getWifiApPassword()
    suspend fun setWifiApPassword(password: String): Result<Unit> = commonCommands.setWifiApPassword(password)
    suspend fun getWifiApIp(): Result<String> = commonCommands.getWifiApIp()
    suspend fun setWifiApIp(ip: String): Result<Unit> = commonCommands.setWifiApIp(ip)
    suspend fun getWifiHotspots(): Result<List<WifiHotspotInfo>> = commonCommands.getWifiHotspots()
    suspend fun setWifiMode(mode: WifiMode): Result<Unit> = commonCommands.setWifiMode(mode)
    suspend fun setCodePage(codePage: Int): Result<Unit> = commonCommands.setCodePage(codePage)
    suspend fun setCharacterSet(characterSet: Int): Result<Unit> = commonCommands.setCharacterSet(characterSet)
    suspend fun saveParameters(): Result<Unit> = commonCommands.saveParameters()
    suspend fun resetPrinter(): Result<Unit> = commonCommands.resetPrinter()
    /**
     * The public name restartWifi forwards to restartWiFi on CommonCommands, so a rename must keep
     * both spellings matched.
     */
    suspend fun restartWifi(): Result<Unit> = commonCommands.restartWiFi()
    suspend fun setReprintSwitch(enabled: Boolean): Result<Unit> = commonCommands.setReprintSwitch(enabled)
    suspend fun setPrinterLanguage(language: PrinterLanguage): Result<Unit> = commonCommands.setPrinterLanguage(language)

    /**
     * fontData and onProgress are passed through unchanged. When and on which thread onProgress
     * runs, and what its Int holds, are decided by CommonCommands.
     */
    suspend fun fontDownload(fontData: ByteArray, onProgress: (Int) -> Unit): Result<Unit> = commonCommands.fontDownload(fontData, onProgress)
    /**
     * Unlike the other operations, success here carries a UXPErrorCode value rather than Unit, so
     * the caller receives a code in addition to the Result's success or failure.
     */
    suspend fun otaUpgrade(firmwareData: ByteArray, progressBlock: (Int) -> Unit): Result<UXPErrorCode> = commonCommands.otaUpgrade(firmwareData, progressBlock)
}
