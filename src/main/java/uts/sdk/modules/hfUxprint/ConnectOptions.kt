/*
 * Holds the connect options: the printer address, logging, a settle time and typed result
 * callbacks.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ConnectOptions (
	@JsonNotNull
	var address: String,
	var log: Boolean? = null,
	var settleMs: Number? = null,
	var success: ((res: UxResult) -> Unit)? = null,
	var fail: ((err: UxError) -> Unit)? = null,
) : UTSObject()
