package uts.sdk.modules.hfUxprint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * writeRaw 的入参。`base64` 为待写入打印机的原始字节的 Base64 编码。
 */
open class WriteRawOptions(@JsonNotNull var base64: String, var success: ((res: UxResult) -> Unit)? = null, var fail: ((res: UxError) -> Unit)? = null) : UTSObject() {}
