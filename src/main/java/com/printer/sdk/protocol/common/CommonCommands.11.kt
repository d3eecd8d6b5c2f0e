package com.printer.sdk.protocol.common

import com.printer.sdk.connection.PrinterConnection
import com.printer.sdk.model.PrinterError
import com.printer.sdk.model.Result
import com.printer.sdk.model.UXPErrorCode
import com.printer.sdk.model.WifiEncryption
import com.printer.sdk.model.WifiMode
import com.printer.sdk.util.ByteUtils

/**
 * Common commands shared across different printer models
 */
class CommonCommands(
    private val connection: PrinterConnection
) {
    
    
    // MARK: - WiFi Settings
    
    /**
     * Set WiFi mode
     */
    suspend fun setWifiMode(mode: WifiMode): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_MODE),
                level = 0x01,
                value = byteArrayOf(mode.value.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi mode",
                    e,
                    errorCode = UXPErrorCode.SetWifiModeFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA DHCP
     */
    suspend fun setWifiStaDhcp(enabled: Boolean): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_DHCP),
                level = 0x01,
                value = byteArrayOf()
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaDhcpFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA encryption
     */
    suspend fun setWifiStaEncryption(encryption: WifiEncryption): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_PWD_REQUIRE),
                level = 0x01,
                value = byteArrayOf(encryption.value.toByte())
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA encryption",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaEncryptionFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA IP
     */
    suspend fun setWifiStaIp(ip: String): Result<Unit> {
        val ipBytes = ipToBytes(ip)
        if (ipBytes == null) {
            return Result.Failure(
                PrinterError.InvalidParameterError(
                    "Invalid WiFi STA IP address: $ip",
                    errorCode = UXPErrorCode.InvalidWifiIpAddress.value
                )
            )
        }
        
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_IP),
                level = 0x01,
                value = ipBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaIpFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA password
     */
    suspend fun setWifiStaPassword(password: String): Result<Unit> {
        return try {
            val paramBytes = buildFixedLengthBytes(password, 32)
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_PASSWORD),
                level = 0x01,
                value = paramBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA password",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaPasswordFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi STA SSID
     */
    suspend fun setWifiStaSsid(ssid: String): Result<Unit> {
        return try {
            val paramBytes = buildFixedLengthBytes(ssid, 32)
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_STA_SSID),
                level = 0x01,
                value = paramBytes
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi STA SSID",
                    e,
                    errorCode = UXPErrorCode.SetWifiStaSsidFail.value
                )
            )
        }
    }
    
    /**
     * Set WiFi switch
     */
    suspend fun setWifiSwitch(enabled: Boolean): Result<Unit> {
        return try {
            val command = buildSetKeyCommand(
                key = ByteUtils.intTo2BytesLE(SetKey.WIFI_SWITCH),
                level = 0x01,
                value = byteArrayOf()
            )
            connection.write(command)
        } catch (e: Exception) {
            Result.Failure(
                PrinterError.CommunicationError(
                    "Failed to set WiFi switch",
                    e,
                    errorCode = UXPErrorCode.SetWifiSwitchFail.value
                )
            )
        }
    }
    
    // MARK: - Private Helpers
    
    private sealed class PacketResult {
        class Success(val status: Int) : PacketResult()
        object Error : PacketResult()
        object Timeout : PacketResult()
    }
    
    private sealed class OtaPacketResult {
        class Success(val status: Int) : OtaPacketResult()
        class StatusError(val status: Int) : OtaPacketResult()
        object WriteFail : OtaPacketResult()
        object ParseFail : OtaPacketResult()
        object Timeout : OtaPacketResult()
    }
    
    companion object {
        /**
         * Custom key values
         */
        object SetKey {
            const val SERIAL_NO = 0x0001
            const val PRINTER_MODEL = 0x0004
            const val SET_BLACK = 0x00cb
            const val PRINT_WIDTH = 0x00cc
            const val SET_BLACK_POSITION = 0x00ce
            const val RE_PRINT_SWITCH = 0x00ec
            const val LANGUAGE = 0x012c
            const val CHARACTER_SET = 0x012e
            const val CHINESE_TYPE = 0x012f
            const val VIETNAMESE_TRANSFORM = 0x0136
            const val ARABIC_TRANSFORM = 0x0130
            const val CODE_PAGE = 0x0142
            const val UTF8_INPUT_MODE = 0x01A2
            const val WIFI_MODE = 0x0078
            const val WIFI_PWD_REQUIRE = 0x0079
            const val WIFI_AP_SSID = 0x007a
            const val WIFI_AP_PASSWORD = 0x007b
            const val WIFI_AP_IP = 0x0080
            const val WIFI_STA_DHCP = 0x0082
            const val WIFI_STA_IP = 0x0081
            const val WIFI_STA_PASSWORD = 0x007d
            const val WIFI_STA_SSID = 0x007c
            const val WIFI_SWITCH = 0x0084
            const val ETHERNET_SWITCH = 0x0083
        }
        
        /**
         * Custom property key
         */
        object SetVal {
            const val BAT_RATIO = "bat_ratio"
            const val SERIAL_NO = "serial_no"
            const val PRINTER_VERSION = "printer_version"
            const val WIFI_LINK = "wifi_link"
        }
        
        /**
         * Printer action command key name
         */
        object DoKey {
            const val RESTART_WIFI = "restart_wifi"
            const val WIFI_SCAN = "wifi_scan"
            const val RESET_PRINTER = "reset_printer"
            const val UNLOCK_PARA = "unlock_para"
            const val OTA = ""
            const val FONT_DOWNLOAD = "font_download"
            const val ENTER_OTA = "enter_ota"
            const val SAVE_PARAM_ZONE = "save_param_zone"
        }
    }
    
    /**
     * Code page type settings
     */
    enum class CodePage(val value: Int) {
        PC437(0),
        KATAKANA(1),
        PC850(2),
        PC860(3),
        PC863(4),
        PC865(5),
        PC857(13),
        PC737(14),
        ISO8859_7(15),
        WPC1252(16),
        PC866(17),
        PC852(18),
        PC858(19),
        KU42(20),
        TIS11(21),
        TIS18(26),
        PC720(32),
        WPC775(33),
        PC855(33),
        PC862(36),
        PC864(37),
        ISO8859_2(39),
        ISO8859_15(40),
        WPC1250(45),
        WPC1251(46),
        WPC1253(47),
        WPC1254(48),
        WPC1255(49),
        WPC1256(50),
        WPC1257(51),
        WPC1258(52),
        MIK(54),
        CP755(55),
        IRAN(56),
        IRAN_II(57),
        LATVIAN(58),
        ISO_8859_1(59),
        ISO_8859_3(60),
        ISO_8859_4(61),
        ISO_8859_5(62),
        ISO_8859_6(63),
        ISO_8859_8(64),
        ISO_8859_9(65),
        PC856(66),
        ABICOIM(67),
        KHEMR(0)
    }
    
    /**
     * International character set settings
     */
    enum class CharacterSet(val value: Int) {
        USA(0),
        FRANCE(1),
        GERMANY(2),
        UK(3),
        DENMARK_I(4),
        SWEDEN(5),
        ITALY(6),
        SPAIN_I(7),
        JAPAN(8),
        NORWAY(9),
        DENMARK_II(10),
        SPAIN_II(11),
        LATIN_AMERICA(12),
        KOREA(13),
        SLOVENIA_CROATIA(14),
        CHINA(15)
    }
}
