/*
 * Holds the failure result passed to fail, with a code and message.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UxError (
	@JsonNotNull
	var errCode: Number,
	@JsonNotNull
	var errMsg: String,
) : UTSObject()
