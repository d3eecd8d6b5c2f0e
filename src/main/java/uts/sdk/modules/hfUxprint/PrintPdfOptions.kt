/*
 * Holds the PDF print options: a required file path, optional size limits, a threshold, a dither
 * flag and typed callbacks.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PrintPdfOptions (
	@JsonNotNull
	var path: String,
	var maxWidth: Number? = null,
	var maxHeight: Number? = null,
	var threshold: Number? = null,
	var dither: Boolean? = null,
	var success: ((res: UxResult) -> Unit)? = null,
	var fail: ((err: UxError) -> Unit)? = null,
) : UTSObject()
