/*
 * JSON-object form of the write-raw options: a lateinit Base64 string plus optional success and
 * fail callbacks.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class WriteRawOptionsJSONObject() : UTSJSONObject() {

    lateinit var base64: String

    var success: UTSCallback? = null

    var fail: UTSCallback? = null

}
