/*
 * Holds the connect options as a JSON object, with untyped callbacks that connectByJs wraps.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ConnectOptionsJSONObject: UTSJSONObject() {
	lateinit var address: String

	var log: Boolean? = null

	var settleMs: Number? = null

	var success: UTSCallback? = null

	var fail: UTSCallback? = null
}
